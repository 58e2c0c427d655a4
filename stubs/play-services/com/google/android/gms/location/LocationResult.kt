/* Stand-in for com.google.android.gms.location.LocationResult (Google Play services location): one update's location. */
package com.google.android.gms.location

import android.location.Location

class LocationResult internal constructor(val lastLocation: Location?)
