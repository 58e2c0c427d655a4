@file:JvmName("AnalyticsManagerKt")

package co.zaldaza.android.lib

/**
 * Shared across the process and empty until AnalyticsManager.initialize runs.
 */
var FIREBASE_ENV = ""
