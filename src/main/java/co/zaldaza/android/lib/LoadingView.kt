/*
 * Shows a translucent full-screen overlay with a progress bar inside the activity's rootView,
 * fading it in and out. start and stop set status and post runnables to a Handler; these add or
 * remove the overlay and animate its alpha. status tracks four phases, and isLoading lets each
 * call ignore repeats. The overlay is inflated once, on first show, and reused, so isBottom and
 * isWhite act only then.
 */
package co.zaldaza.android.lib

import android.app.Activity
import android.graphics.BlendMode
import android.graphics.BlendModeColorFilter
import android.graphics.PorterDuff
import android.os.Build
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewPropertyAnimator
import android.widget.ProgressBar
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import co.zaldaza.android.R

class LoadingView(var activity: Activity?,
                  isBottom: Boolean = false,
                  isWhite: Boolean = false) {

    val rootViewId = R.id.rootView

    var status: LoadingStatus = LoadingStatus.Hidden
        private set

    private val ANIMATION_DURATION: Long = 100L

    /**
     * Handler() binds to the looper of the thread that first reads this, so the first start or
     * stop should come from the main thread.
     */
    val handler: Handler by lazy {
        Handler()
    }

    var cancelAction: (() -> Unit)? = null

    fun isLoading(): Boolean {
        return this.status == LoadingStatus.Presented || this.status == LoadingStatus.Presenting
    }

    /**
     * Looked up once; if the activity is null or has no such view, the posted runnables do nothing
     * and status keeps the value start or stop set.
     */
    private val rootView: ViewGroup? by lazy {
        this.activity?.findViewById(rootViewId)
    }

    var currentAnimation: ViewPropertyAnimator? = null

    private val loadingView: View by lazy {
        // The activity must be non-null when the overlay is first shown.
        val layout = LayoutInflater.from(this.activity!!).inflate(R.layout.view_fullscreen_loading, null) as ConstraintLayout
        val params = ConstraintLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT)

        if (isBottom) {
            val progressBar = layout.findViewById<ProgressBar>(R.id.progressBar)
            val progressBarParams = progressBar.layoutParams as ConstraintLayout.LayoutParams
            progressBarParams.verticalBias = 0.8f
            progressBar.layoutParams = progressBarParams
        }

        if (isWhite) {
            this.activity?.let {
                val color = ContextCompat.getColor(it, R.color.colorWhite)
                // BlendModeColorFilter needs API 29; older versions use the PorterDuff overload.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    layout.findViewById<ProgressBar>(R.id.progressBar).indeterminateDrawable.setColorFilter(
                        BlendModeColorFilter(color,
                            BlendMode.SRC_ATOP))
                } else {
                    layout.findViewById<ProgressBar>(R.id.progressBar).indeterminateDrawable.setColorFilter(color,
                        PorterDuff.Mode.SRC_ATOP);
                }
            }
        }

        layout.layoutParams = params
        // Consuming every touch keeps views underneath from reacting while the overlay is up.
        layout.setOnTouchListener { v, event ->
            true // 이벤트는 모두 무시된다.
        }
        // Starts transparent so the fade-in from start is visible on first show.
        layout.alpha = 0f
        layout
    }

    fun start() {

        // A start while Presenting or Presented is dropped; a start during Hiding proceeds and its
        // runnable cancels the fade-out.
        if (this.isLoading()) {
            return
        }
        // Presenting from here on, so a stop before the posted runnable runs still hides it.
        this.status = LoadingStatus.Presenting

        val runnable = Runnable {
            run {
                // Cancelling a running fade-out stops its end action, so the view is not removed
                // and status does not become Hidden.
                currentAnimation?.cancel()
                this.rootView?.let { rootView ->
                    if (this.loadingView.parent == null) {
                        rootView.addView(this.loadingView)
                    }
                    // Fades to half opacity over 100 ms.
                    this.currentAnimation = this.loadingView.animate().alpha(0.5f).setDuration(ANIMATION_DURATION)
                        .withEndAction {
                            this.status = LoadingStatus.Presented
                            this.currentAnimation = null
                        }
                    this.currentAnimation?.start()
                    this.status = LoadingStatus.Presented
                }
            }
        }

        // A zero delay still queues the work behind messages already in the handler's queue.
        this.handler?.postDelayed(runnable, 0)
    }

    fun stop(cancel: Boolean = false) {

        // Only Presenting or Presented can be stopped, so cancelAction is not run for a stop
        // during Hiding or Hidden.
        if (this.isLoading() == false) {
            return
        }

        val runnable = Runnable {
            run {
                // cancelAction runs before the fade-out, and only when stop is called with cancel
                // set.
                if (cancel) {
                    this.cancelAction?.let {
                        it()
                    }
                }
                this.currentAnimation?.cancel()
                this.rootView?.let { rootView ->
                    this.currentAnimation = this.loadingView.animate().alpha(0f).setDuration(ANIMATION_DURATION).withEndAction {
                        // Removal and the Hidden state happen only if the fade-out ends without
                        // being cancelled by a later start.
                        rootView.removeView(this.loadingView)
                        this.currentAnimation = null
                        this.status = LoadingStatus.Hidden
                    }
                    this.currentAnimation?.start()
                    this.status = LoadingStatus.Hiding
                }
            }
        }

        this.handler?.postDelayed(runnable, 0)
    }

    enum class LoadingStatus() {
        Hiding,
        Hidden,
        Presenting,
        Presented
    }
}
