/*
 * Stand-in for com.naver.maps.map.NaverMap (Naver Map SDK), a map renderer and tile service that the registry does
 * not serve: only the members the app calls. It keeps the camera's position, the settings and the markers on it,
 * and draws nothing.
 */
package com.naver.maps.map

import com.naver.maps.geometry.LatLng
import com.naver.maps.map.overlay.Marker

class NaverMap internal constructor() {

    class UiSettings internal constructor() {
        var isZoomControlEnabled = true
        var isScaleBarEnabled = true
    }

    val uiSettings = UiSettings()
    var cameraTarget = LatLng.INVALID
        private set
    internal val markers = mutableListOf<Marker>()

    fun moveCamera(update: CameraUpdate) {
        cameraTarget = update.target
    }
}
