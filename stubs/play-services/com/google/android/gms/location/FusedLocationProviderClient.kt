/*
 * Stand-in for com.google.android.gms.location.FusedLocationProviderClient (Google Play services location), which
 * needs Play services on the device: only the members the app calls. It hands on to Android's own LocationManager,
 * using the best enabled provider for the priority (GPS for high accuracy, else the network first).
 */
package com.google.android.gms.location

import android.content.Context
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Looper
import androidx.core.content.ContextCompat
import androidx.core.location.LocationManagerCompat
import com.google.android.gms.tasks.CancellationToken
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.TaskCompletionSource

class FusedLocationProviderClient internal constructor(context: Context) {

    private val context = context.applicationContext
    private val manager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
    private val listeners = mutableMapOf<LocationCallback, LocationListener>()

    /** The newest location any provider last had, or null. */
    val lastLocation: Task<Location>
        get() = locationTask { source ->
            source.setResult(manager.getProviders(true).mapNotNull { manager.getLastKnownLocation(it) }.maxByOrNull { it.time })
        }

    /** A fresh fix from the provider for the priority, or null when no provider is enabled or none comes in time. */
    fun getCurrentLocation(priority: Int, cancellationToken: CancellationToken?): Task<Location> = locationTask { source ->
        val provider = provider(priority)
        // The cancellation token is ignored in this stub, unlike Play services, which can cancel
        // the request through it.
        if (provider == null) source.setResult(null)
        else LocationManagerCompat.getCurrentLocation(manager, provider, null, ContextCompat.getMainExecutor(context)) {
            source.setResult(it)
        }
    }

    /**
     * Returns nothing in this stub, unlike Play services, whose method returns a Task.
     */
    fun requestLocationUpdates(request: LocationRequest, callback: LocationCallback, looper: Looper?) {
        removeLocationUpdates(callback)
        val provider = provider(request.priority) ?: return
        val listener = LocationListener { callback.onLocationResult(LocationResult(it)) }
        listeners[callback] = listener
        manager.requestLocationUpdates(provider, request.interval, 0f, listener, looper ?: Looper.getMainLooper())
    }

    fun removeLocationUpdates(callback: LocationCallback) {
        listeners.remove(callback)?.let { manager.removeUpdates(it) }
    }

    private fun provider(priority: Int) = (
        if (priority == Priority.PRIORITY_HIGH_ACCURACY) listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER)
        else listOf(LocationManager.NETWORK_PROVIDER, LocationManager.GPS_PROVIDER)
    ).firstOrNull { manager.isProviderEnabled(it) }

    /** Without the location permission, LocationManager's SecurityException fails the task. */
    private fun locationTask(block: (TaskCompletionSource<Location>) -> Unit): Task<Location> {
        val source = TaskCompletionSource<Location>()
        try {
            block(source)
        } catch (e: SecurityException) {
            source.setException(e)
        }
        return source.task
    }
}
