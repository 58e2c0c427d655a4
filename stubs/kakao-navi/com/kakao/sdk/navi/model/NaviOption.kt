/* Stand-in for com.kakao.sdk.navi.model.NaviOption (Kakao SDK navi): the options the app gives a route. */
package com.kakao.sdk.navi.model

data class NaviOption(val coordType: CoordType? = null)
