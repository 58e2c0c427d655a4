/*
 * Stand-in for com.google.android.gms.location.LocationCallback (Google Play services location). The parameter is
 * nullable, as in the Play services versions before 20, so the app's override with LocationResult? stays valid.
 */
package com.google.android.gms.location

abstract class LocationCallback {
    open fun onLocationResult(locationResult: LocationResult?) {}
}
