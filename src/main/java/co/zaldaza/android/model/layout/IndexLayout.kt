/*
 * Pairs a block type string with an optional, mutable list of LayoutContent items; type is a plain
 * String, so values outside the companion constants are accepted.
 */
package co.zaldaza.android.model.layout

data class IndexLayout(
        var type: String,
        var content: MutableList<LayoutContent>? = null
) {
    /**
     * Known type values; match them against type with string equality, since type is not an enum.
     */
    companion object {
        const val TypeMarket = "LocalMarket"
        const val TypeWeather = "Weather"
        const val TypeVote = "Vote"
        const val TypeCorona = "CoronaSite"
        const val TypeVendor = "Vendor"
        const val TypeMaintenanceFee = "MaintenanceFee"
        const val TypeNoticeBoard = "NoticeBoard"
        const val TypeLocalGovNoticeBoard = "LocalGovNoticeBoard"
        const val TypeCommerceBanners = "CommerceBanners"
        //입주예약
        const val TypeMoveReservation = "MoveReservation"
        const val TypeHomeMenu = "HomeMenu"
    }
}
