/*
 * Builds two preset Glide request configurations that share the same placeholder and fallback
 * drawables. One caches on disk with the ALL strategy, and the other turns caching off.
 */
package co.zaldaza.android.lib.extensions

import co.zaldaza.android.R
import com.bumptech.glide.RequestBuilder
import com.bumptech.glide.load.engine.DiskCacheStrategy

/**
 * Extension functions for glide
 *
 */

fun <T> RequestBuilder<T>.default() = this.diskCacheStrategy(DiskCacheStrategy.ALL)
        .placeholder(R.drawable.img_placeholder_128_px)
        .fallback(R.drawable.error_placeholder_128_px)

/**
 * Skipping both the disk cache and the memory cache makes every load fetch and decode from the
 * source again.
 */
fun <T> RequestBuilder<T>.defaultWithoutCache() = this.diskCacheStrategy(DiskCacheStrategy.NONE)
        .skipMemoryCache(true)
        .placeholder(R.drawable.img_placeholder_128_px)
        .fallback(R.drawable.error_placeholder_128_px)
