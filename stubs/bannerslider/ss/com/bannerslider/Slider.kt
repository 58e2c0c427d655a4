/*
 * Stand-in for ss.com.bannerslider.Slider (bannerslider), which the registry does not serve: only the members the
 * app calls. A ViewPager of image slides loaded through the ImageLoadingService given to init, with a row of
 * indicator dots; it moves to the next slide every interval while shown (back to the first when looping) and
 * reports clicks by position.
 */
package ss.com.bannerslider

import android.content.Context
import android.graphics.drawable.Drawable
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager
import ss.com.bannerslider.adapters.SliderAdapter
import ss.com.bannerslider.event.OnSlideClickListener
import ss.com.bannerslider.viewholder.ImageSlideViewHolder

class Slider(context: Context) : FrameLayout(context) {

    private val pager = ViewPager(context)
    private val indicators = LinearLayout(context).apply { gravity = Gravity.CENTER }
    private var animateIndicators = false
    private var indicatorSize = 0
    private var selectedIndicator: Drawable? = null
    private var unselectedIndicator: Drawable? = null
    private var interval = 0
    private var loopSlides = false
    private var onSlideClickListener: OnSlideClickListener? = null
    private val advance = Runnable {
        val count = pager.adapter?.count ?: 0
        when {
            pager.currentItem + 1 < count -> pager.currentItem++
            loopSlides && count > 1 -> pager.currentItem = 0
        }
    }

    init {
        addView(pager, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)
        addView(indicators, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM))
        pager.addOnPageChangeListener(object : ViewPager.SimpleOnPageChangeListener() {
            override fun onPageSelected(position: Int) {
                showIndicator(position)
                schedule()
            }
        })
    }

    fun setAnimateIndicators(animate: Boolean) {
        animateIndicators = animate
    }

    fun setIndicatorSize(size: Int) {
        indicatorSize = size
    }

    fun setSelectedSlideIndicator(drawable: Drawable) {
        selectedIndicator = drawable
    }

    fun setUnSelectedSlideIndicator(drawable: Drawable) {
        unselectedIndicator = drawable
    }

    fun setInterval(interval: Int) {
        this.interval = interval
        schedule()
    }

    fun setLoopSlides(loop: Boolean) {
        loopSlides = loop
    }

    fun setOnSlideClickListener(listener: OnSlideClickListener) {
        onSlideClickListener = listener
    }

    fun setAdapter(adapter: SliderAdapter) {
        pager.adapter = Slides(adapter)
        indicators.removeAllViews()
        repeat(adapter.itemCount) {
            indicators.addView(ImageView(context), LinearLayout.LayoutParams(indicatorSize, indicatorSize).apply {
                setMargins(indicatorSize / 2, indicatorSize, indicatorSize / 2, indicatorSize)
            })
        }
        pager.currentItem = 0
        showIndicator(0)
        schedule()
    }

    private fun showIndicator(position: Int) {
        for (i in 0 until indicators.childCount) {
            val indicator = indicators.getChildAt(i) as ImageView
            indicator.setImageDrawable(if (i == position) selectedIndicator else unselectedIndicator)
            if (animateIndicators && i == position) indicator.apply { alpha = 0f }.animate().alpha(1f)
        }
    }

    private fun schedule() {
        removeCallbacks(advance)
        if (interval > 0 && isAttachedToWindow) postDelayed(advance, interval.toLong())
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        schedule()
    }

    override fun onDetachedFromWindow() {
        removeCallbacks(advance)
        super.onDetachedFromWindow()
    }

    private inner class Slides(private val slides: SliderAdapter) : PagerAdapter() {
        override fun getCount() = slides.itemCount

        override fun isViewFromObject(view: View, item: Any) = view === item

        override fun instantiateItem(container: ViewGroup, position: Int): Any {
            val image = ImageView(context).apply {
                scaleType = ImageView.ScaleType.CENTER_CROP
                setOnClickListener { onSlideClickListener?.onSlideClick(position) }
            }
            slides.onBindImageSlide(position, ImageSlideViewHolder(image))
            container.addView(image, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)
            return image
        }

        override fun destroyItem(container: ViewGroup, position: Int, item: Any) = container.removeView(item as View)
    }

    companion object {
        /** The loader of every slider's images, given once by the app. */
        var imageLoadingService: ImageLoadingService? = null
            private set

        @JvmStatic
        fun init(imageLoadingService: ImageLoadingService) {
            this.imageLoadingService = imageLoadingService
        }
    }
}
