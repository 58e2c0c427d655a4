/* Stand-in for com.naver.maps.map.CameraUpdate (Naver Map SDK): a move of the map's camera to a position. */
package com.naver.maps.map

import com.naver.maps.geometry.LatLng

class CameraUpdate private constructor(internal val target: LatLng) {
    companion object {
        @JvmStatic
        fun scrollTo(target: LatLng) = CameraUpdate(target)
    }
}
