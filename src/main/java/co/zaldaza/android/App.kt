package co.zaldaza.android

import android.app.Activity
import android.app.Application
import android.os.Bundle
import co.zaldaza.android.lib.PrefKeys
import co.zaldaza.android.lib.pref

/** API server base, without /v1. Loaded from PrefKeys.APIEndpoint at start; ChangeEnvActivity switches it. */
var API_ENDPOINT = "https://api.service.example"

/** Base of the server-side rendered web app (onboarding, sign-up pages). */
var SSR_ENDPOINT = "https://webapp.portal.example"

/** Base of the patrol (security guard) web app. */
var PATROL_ENDPOINT = "https://security.portal.example"

enum class AppStatus {
    FOREGROUND,
    BACKGROUND
}

class App : Application() {

    var appStatus = AppStatus.FOREGROUND
        private set

    /**
     * Activities between onStart and onStop. When the count reaches zero the app is marked as in
     * the background.
     */
    private var startedActivities = 0

    override fun onCreate() {
        super.onCreate()
        // This runs before any activity starts, so every screen sees the saved endpoints.
        loadEndpoints()
        registerActivityLifecycleCallbacks(object : ActivityLifecycleCallbacks {
            override fun onActivityStarted(activity: Activity) {
                startedActivities++
                appStatus = AppStatus.FOREGROUND
            }

            override fun onActivityStopped(activity: Activity) {
                // The count drops before the comparison, so only the stop of the last started
                // activity sets BACKGROUND. The next start sets FOREGROUND again.
                if (--startedActivities == 0) appStatus = AppStatus.BACKGROUND
            }

            override fun onActivityResumed(activity: Activity) {}
            override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
            override fun onActivityPaused(activity: Activity) {}
            override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
            override fun onActivityDestroyed(activity: Activity) {}
        })
    }

    /** The endpoints saved by the environment switch, kept over restarts. */
    fun loadEndpoints() {
        val pref = pref
        // Only saved values replace the defaults. A key that was never saved reads as null and
        // leaves the built-in endpoint.
        pref.getString(PrefKeys.APIEndpoint, null)?.let { API_ENDPOINT = it }
        pref.getString(PrefKeys.SSREndpoint, null)?.let { SSR_ENDPOINT = it }
        pref.getString(PrefKeys.patrolEndpoint, null)?.let { PATROL_ENDPOINT = it }
    }
}
