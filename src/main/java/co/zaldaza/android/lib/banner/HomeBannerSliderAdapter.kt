/*
 * Feeds layout contents to the banner slider: the slide count is the list size, and each slide
 * shows the image URL of the item at its position.
 */
package co.zaldaza.android.lib.banner

import co.zaldaza.android.model.layout.LayoutContent
import ss.com.bannerslider.adapters.SliderAdapter
import ss.com.bannerslider.viewholder.ImageSlideViewHolder

class HomeBannerSliderAdapter(var items: List<LayoutContent>) : SliderAdapter() {

    override fun getItemCount(): Int {
        return items.size
    }

    override fun onBindImageSlide(position: Int, viewHolder: ImageSlideViewHolder?) {
        viewHolder?.bindImageSlide(items[position].imageUrl)
    }

}
