/* Stand-in for com.naver.maps.map.overlay.OverlayImage (Naver Map SDK): a marker's image, as a drawable resource. */
package com.naver.maps.map.overlay

class OverlayImage private constructor(val resourceId: Int) {
    companion object {
        @JvmStatic
        fun fromResource(resourceId: Int) = OverlayImage(resourceId)
    }
}
