@file:JvmName("AppPrefKt")

package co.zaldaza.android.lib

import android.content.Context

/**
 * Builds a new AppPref on every access; hold the result when using it repeatedly.
 */
val Context.pref: AppPref
    get() = AppPref(this)
