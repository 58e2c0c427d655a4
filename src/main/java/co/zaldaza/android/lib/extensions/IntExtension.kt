/*
 * Converts between pixels and density-independent units using the system display density, and
 * narrows a Long to an Int.
 */
package co.zaldaza.android.lib.extensions

import android.content.res.Resources

/**
 * Treats the receiver as pixels and truncates the result, so 300 at density 3.0 gives 100.
 */
val Int.dp: Int
    get() = (this / Resources.getSystem().displayMetrics.density).toInt()

val Int.px: Int
    get() = (this * Resources.getSystem().displayMetrics.density).toInt()

fun Long.toIntOrNull(): Int? = if (this in Int.MIN_VALUE..Int.MAX_VALUE) toInt() else null
