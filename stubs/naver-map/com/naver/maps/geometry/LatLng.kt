/* Stand-in for com.naver.maps.geometry.LatLng (Naver Map SDK): a latitude and longitude, in degrees. */
package com.naver.maps.geometry

data class LatLng(val latitude: Double, val longitude: Double) {
    companion object {
        /** A position that is none. */
        @JvmField
        val INVALID = LatLng(Double.NaN, Double.NaN)
    }
}
