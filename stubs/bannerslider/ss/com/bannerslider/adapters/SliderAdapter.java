/* Stand-in for ss.com.bannerslider.adapters.SliderAdapter (bannerslider): the slides of a Slider. */
package ss.com.bannerslider.adapters;

import ss.com.bannerslider.viewholder.ImageSlideViewHolder;

public abstract class SliderAdapter {
    public abstract int getItemCount();

    public abstract void onBindImageSlide(int position, ImageSlideViewHolder viewHolder);
}
