package co.zaldaza.android.util.patrol

import android.location.Location
import co.zaldaza.android.lib.webview.Spot
import co.zaldaza.android.view.webhome.WebAppActivity
import mu.KLogger
import mu.KotlinLogging

class CheckPointManager : CheckPointManagerImpl {
    val log: KLogger = KotlinLogging.logger {}
    private val nSpots = mutableListOf<Spot>()

    var showToast: ((String) -> Unit)? = null

    override fun getSpotInUncheckedPointFromUser(cur: Location, lastSpotId: Long?): Spot? {
        // A spot counts only while strictly inside its own range, and the spot matching lastSpotId
        // is skipped so the same spot is not reported twice in a row.
        val inRangeSpots = nSpots.filter {
            it.location().distanceTo(cur) < it.range && it.id != lastSpotId
        }

        // Nearest in-range spot wins; null when nothing is in range.
        return inRangeSpots.minWithOrNull { spot1, sport2 ->
            when {
                spot1.location().distanceTo(cur) > sport2.location().distanceTo(cur) -> 1
                spot1.location().distanceTo(cur) == sport2.location().distanceTo(cur) -> 0
                else -> -1
            }
        }
    }

    override fun checkIn(spotId: Long) {
        // The last check-in is kept in a static field on WebAppActivity, shared across instances.
        WebAppActivity.recentlyCheckedSpotId = spotId
    }

    override fun start(spots: ArrayList<Spot>) {
        WebAppActivity.recentlyCheckedSpotId = null
        // Spots are appended, so calling start again keeps the earlier list and can hold
        // duplicates.
        nSpots.addAll(spots)
    }
}
