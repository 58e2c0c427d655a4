/* Stand-in for com.naver.maps.map.OnMapReadyCallback (Naver Map SDK). */
package com.naver.maps.map

fun interface OnMapReadyCallback {
    fun onMapReady(naverMap: NaverMap)
}
