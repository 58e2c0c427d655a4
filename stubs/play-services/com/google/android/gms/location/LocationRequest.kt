/*
 * Stand-in for com.google.android.gms.location.LocationRequest (Google Play services location): only the members
 * the app sets. LocationManager takes the priority (as a provider) and the interval; the fastest interval is kept
 * only.
 */
package com.google.android.gms.location

class LocationRequest private constructor() {
    var priority = Priority.PRIORITY_BALANCED_POWER_ACCURACY
    var interval = 60 * 60 * 1000L
    var fastestInterval = 10 * 60 * 1000L

    companion object {
        const val PRIORITY_HIGH_ACCURACY = Priority.PRIORITY_HIGH_ACCURACY

        @JvmStatic
        fun create() = LocationRequest()
    }
}
