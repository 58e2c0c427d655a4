/*
 * Serializable spot with coordinates, a range defaulting to 20 and a check flag.
 */
package co.zaldaza.android.lib.webview

import android.location.Location

import java.io.Serializable

data class Spot(
    var id:Long? = null,
    var name:String? = null,
    var lat: Double,
    var lng: Double,
    var range:Int = 20,
    var checked: Boolean = false
) : Serializable {
    /**
     * Builds a new Location from lat and lng on each call, using a fixed provider string.
     */
    fun location() : Location {
        return Location("dummyprovider").apply {
            latitude = lat
            longitude = lng
        }
    }
}
