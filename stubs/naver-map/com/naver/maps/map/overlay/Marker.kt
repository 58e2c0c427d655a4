/* Stand-in for com.naver.maps.map.overlay.Marker (Naver Map SDK): a pin; setting its map puts it on that map. */
package com.naver.maps.map.overlay

import com.naver.maps.geometry.LatLng
import com.naver.maps.map.NaverMap

class Marker {
    var icon: OverlayImage? = null
    var position = LatLng.INVALID
    var map: NaverMap? = null
        set(value) {
            field?.markers?.remove(this)
            value?.markers?.add(this)
            field = value
        }
}
