/*
 * Wraps a click callback so that after one accepted click, further clicks are dropped for interval
 * milliseconds (500 by default). An atomic flag is cleared on each accepted click and set again by
 * a runnable posted on the clicked view.
 */
package co.zaldaza.android.lib

import android.util.Log
import android.view.View
import java.util.concurrent.atomic.AtomicBoolean

class OnThrottleClickListener(private val callback: (View) -> Unit, private val interval: Long = 500L): View.OnClickListener {

    private val clickable = AtomicBoolean(true)

    override fun onClick(view: View?) {
        // getAndSet lets only the click that finds the flag true through, even if two arrive
        // together.
        if (clickable.getAndSet(false).not()) {
            Log.d("OnThrottleClickListener", " : waiting...")
            return
        }

        if (view != null) {
            view.postDelayed({
                clickable.set(true)
            }, interval)
            this.callback(view)
        }
    }

}
