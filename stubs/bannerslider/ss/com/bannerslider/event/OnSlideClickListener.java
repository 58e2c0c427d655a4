/* Stand-in for ss.com.bannerslider.event.OnSlideClickListener (bannerslider). */
package ss.com.bannerslider.event;

public interface OnSlideClickListener {
    void onSlideClick(int position);
}
