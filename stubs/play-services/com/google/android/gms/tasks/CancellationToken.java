/*
 * Stand-in for com.google.android.gms.tasks.CancellationToken (Google Play services): the type of
 * FusedLocationProviderClient.getCurrentLocation's second parameter, to which the app passes null.
 */
package com.google.android.gms.tasks;

public abstract class CancellationToken {
}
