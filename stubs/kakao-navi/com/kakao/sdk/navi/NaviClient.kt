/*
 * Stand-in for com.kakao.sdk.navi.NaviClient (Kakao SDK navi), which the registry does not serve and which hands
 * the route to another app, Kakao Navi: only the members the app calls. It asks the package manager whether that
 * app is installed, and makes a view intent for it that carries the destination and the options as query
 * parameters; the navi app itself is not rebuilt.
 */
package com.kakao.sdk.navi

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import com.kakao.sdk.navi.model.Location
import com.kakao.sdk.navi.model.NaviOption

class NaviClient private constructor() {

    fun isKakaoNaviInstalled(context: Context) = try {
        context.packageManager.getPackageInfo(NAVI_PACKAGE, 0)
        true
    } catch (e: PackageManager.NameNotFoundException) {
        false
    }

    fun navigateIntent(destination: Location, option: NaviOption? = null): Intent {
        val uri = Uri.Builder().scheme("kakaonavi-sdk").authority("navigate")
            .appendQueryParameter("name", destination.name)
            .appendQueryParameter("x", destination.x)
            .appendQueryParameter("y", destination.y)
        option?.coordType?.let { uri.appendQueryParameter("coord_type", it.name.lowercase()) }
        return Intent(Intent.ACTION_VIEW, uri.build()).setPackage(NAVI_PACKAGE)
    }

    companion object {
        /** The Kakao Navi app's package name. */
        private const val NAVI_PACKAGE = "com.locnall.KimGiSa"

        @JvmStatic
        val instance = NaviClient()
    }
}
