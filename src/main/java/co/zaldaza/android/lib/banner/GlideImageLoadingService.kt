/*
 * Supplies Glide-backed image loading to the banner slider library, which calls one of three
 * overloads. The URL and resource overloads share one chain that crops corners to a 1.px radius,
 * while the placeholder overload skips it.
 */
package co.zaldaza.android.lib.banner

import android.content.Context
import android.widget.ImageView
import co.zaldaza.android.lib.extensions.default
import co.zaldaza.android.lib.extensions.px
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.bumptech.glide.request.RequestOptions
import ss.com.bannerslider.ImageLoadingService

class GlideImageLoadingService(val context: Context) : ImageLoadingService {

    override fun loadImage(url: String?, imageView: ImageView) {
        Glide.with(context).load(url)
            .default()
            .apply(RequestOptions.bitmapTransform(RoundedCorners(1.px)))
            .into(imageView)
    }

    override fun loadImage(resource: Int, imageView: ImageView) {
        Glide.with(context).load(resource)
            .default()
            .apply(RequestOptions.bitmapTransform(RoundedCorners(1.px)))
            .into(imageView);
    }

    /**
     * Only this overload sets placeholder and error drawables, and it applies neither default()
     * nor the rounded-corner transform.
     */
    override fun loadImage(url: String?, placeHolder: Int, errorDrawable: Int, imageView: ImageView) {
        Glide.with(context).load(url)
            .placeholder(placeHolder)
            .error(errorDrawable)
            .into(imageView);
    }

}
