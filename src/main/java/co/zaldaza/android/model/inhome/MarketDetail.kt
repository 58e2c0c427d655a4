package co.zaldaza.android.model.inhome

import java.io.Serializable

/**
 * A market with its closing days of this month and the next.
 */
class MarketDetail : Serializable {
    var id: Int? = null
    var brandName: String? = null
    var branchName: String? = null
    var address: String? = null
    var contact: String? = null
    var lat: Double? = null
    /**
     * lat and lng may each be null. A position exists only when both are set.
     */
    var lng: Double? = null
    var thisMonth: List<Closedday>? = null
    var nextMonth: List<Closedday>? = null
}
