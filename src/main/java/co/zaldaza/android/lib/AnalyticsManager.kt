/*
 * Sends the signed-in user's identity and the current backend environment to Firebase Analytics as
 * the user id and user properties, and logs screen-view events. Properties are set only when
 * initialize is called. initialize first runs initializeENV, which stores an environment label in
 * the top-level FIREBASE_ENV and loads the cached user JSON from AppPref. It then writes that
 * user's auth details, or the literal string "null" for every property when no user could be
 * loaded.
 */
package co.zaldaza.android.lib

import android.content.Context
import co.zaldaza.android.api.mapper
import co.zaldaza.android.model.user.User
import com.fasterxml.jackson.core.type.TypeReference
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.analytics.ktx.ParametersBuilder

class AnalyticsManager(val context: Context) {
    val firebaseAnalytics = FirebaseAnalytics.getInstance(context)

    private val pref by lazy {
        AppPref(context)
    }

    private var user: User? = null

    fun initialize() {
        initializeENV()

        // The user is reloaded on each initialize call, so after logout the properties are reset
        // to "null" rather than left at the old values.
        if (user != null) {
            firebaseAnalytics.setUserId(user!!.id.toString())
            if (user!!.selectedAuth?.apt == null) {
                firebaseAnalytics.setUserProperty("apt", "null")

            } else {
                // Joins the apt id and name with an underscore, e.g. id 12 and name "A" give
                // "12_A".
                firebaseAnalytics.setUserProperty(
                    "apt",
                    "${user!!.selectedAuth?.apt?.id}_${user!!.selectedAuth?.apt?.name}"
                )
            }
            // Calling toString on a nullable value gives the string "null" when selectedAuth or
            // its type is missing.
            firebaseAnalytics.setUserProperty("authType", user!!.selectedAuth?.type?.name.toString())
            firebaseAnalytics.setUserProperty("authId", user!!.selectedAuth?.id.toString())
            firebaseAnalytics.setUserProperty(
                "permissionBits",
                user!!.selectedAuth?.permissionBits
            )
        } else {
            firebaseAnalytics.setUserId("null")
            firebaseAnalytics.setUserProperty("authId", "null")
            firebaseAnalytics.setUserProperty("apt", "null")
            firebaseAnalytics.setUserProperty("authType", "null")
            firebaseAnalytics.setUserProperty("permissionBits", "null")
        }
        firebaseAnalytics.setUserProperty("env", FIREBASE_ENV)
    }

    private fun initializeENV() {
        // With no stored endpoint the label defaults to PROD; a stored endpoint that matches none
        // of the three known URLs maps to DEV.
        if (pref.contains(PrefKeys.APIEndpoint)) {
            when {
                pref.getString(PrefKeys.APIEndpoint).equals("https://api.sample-app.example") -> {
                    FIREBASE_ENV = "PROD"
                }
                pref.getString(PrefKeys.APIEndpoint).equals("https://api-test.sample-app.example") -> {
                    FIREBASE_ENV = "STAGING"
                }
                pref.getString(PrefKeys.APIEndpoint)
                    .equals("https://api-pre-test.other-app.example") -> {
                    FIREBASE_ENV = "PRESTAGING"
                }
                else -> {
                    FIREBASE_ENV = "DEV"
                }
            }
        } else {
            FIREBASE_ENV = "PROD"
        }

        // A missing key gives null. Malformed JSON is caught and also gives null, so the else
        // branch in initialize runs.
        user = try {
            pref.getString(PrefKeys.me, null)?.run {
                mapper.readValue(this, object : TypeReference<User>() {})
            }
        } catch (e: Exception) {
            null
        }
    }

    /**
     * Does not depend on initialize; it logs a SCREEN_VIEW event with the given screen name and
     * class.
     */
    fun screenView(name: String, className: String) {
        val bundle = ParametersBuilder().apply {
            param(
                FirebaseAnalytics.Param.SCREEN_NAME, name
            )
            param(
                FirebaseAnalytics.Param.SCREEN_CLASS, className
            )
        }
        firebaseAnalytics.logEvent(
            FirebaseAnalytics.Event.SCREEN_VIEW, bundle.bundle
        )
    }
}

/**
 * Process-wide label that stays empty until AnalyticsManager.initializeENV assigns it.
 */
var FIREBASE_ENV = ""
