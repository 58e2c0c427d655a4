/* Stand-in for ss.com.bannerslider.viewholder.ImageSlideViewHolder (bannerslider): one slide's image. */
package ss.com.bannerslider.viewholder

import android.widget.ImageView
import ss.com.bannerslider.Slider

class ImageSlideViewHolder(val imageView: ImageView) {
    fun bindImageSlide(imageUrl: String?) {
        Slider.imageLoadingService?.loadImage(imageUrl, imageView)
    }
}
