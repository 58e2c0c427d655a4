/* Stand-in for com.google.android.gms.location.LocationServices (Google Play services location): the client factory. */
package com.google.android.gms.location

import android.content.Context

object LocationServices {
    @JvmStatic
    fun getFusedLocationProviderClient(context: Context) = FusedLocationProviderClient(context)
}
