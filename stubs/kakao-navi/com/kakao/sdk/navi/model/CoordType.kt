/* Stand-in for com.kakao.sdk.navi.model.CoordType (Kakao SDK navi): how a destination's x and y are given. */
package com.kakao.sdk.navi.model

enum class CoordType { WGS84, KATEC }
