package co.zaldaza.android.util

/**
 * Width and height of an image, as ImageUtil resizes it.
 */
typealias Size = android.util.Size
