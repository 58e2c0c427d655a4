/* Stand-in for com.kakao.sdk.navi.model.Location (Kakao SDK navi): a destination; x and y as the coordinate type. */
package com.kakao.sdk.navi.model

data class Location(val name: String, val x: String, val y: String)
