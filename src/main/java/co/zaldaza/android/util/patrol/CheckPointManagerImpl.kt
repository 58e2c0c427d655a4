package co.zaldaza.android.util.patrol

import android.location.Location
import co.zaldaza.android.lib.webview.Spot

/**
 * Contract for finding the nearest unchecked spot, recording a check-in and loading spots.
 */
interface CheckPointManagerImpl {
    fun getSpotInUncheckedPointFromUser(cur: Location, lastSpotId: Long?): Spot?
    fun checkIn(spotId: Long)
    fun start(spots: ArrayList<Spot>)
}
