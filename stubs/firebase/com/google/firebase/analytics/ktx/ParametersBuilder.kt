/*
 * Stand-in for com.google.firebase.analytics.ktx.ParametersBuilder (Firebase Analytics KTX), which the registry
 * does not serve: only the members the app calls. Collects an event's parameters in a Bundle.
 */
package com.google.firebase.analytics.ktx

import android.os.Bundle

class ParametersBuilder {
    val bundle = Bundle()

    fun param(key: String, value: String) = bundle.putString(key, value)
}
