/*
 * Stand-in for com.google.firebase.analytics.FirebaseAnalytics (Firebase Analytics), which the registry does not
 * serve and which reports to Google's servers: only the members the app calls. It records the events, the user id
 * and the user properties in memory and sends nothing.
 */
package com.google.firebase.analytics

import android.content.Context
import android.os.Bundle

class FirebaseAnalytics private constructor() {

    /** Each logged event's name and parameters, oldest first. */
    val events = mutableListOf<Pair<String, Bundle?>>()
    val userProperties = mutableMapOf<String, String?>()
    var userId: String? = null
        private set

    @Synchronized
    fun logEvent(name: String, params: Bundle?) {
        events.add(name to params)
    }

    @Synchronized
    fun setUserProperty(name: String, value: String?) {
        userProperties[name] = value
    }

    @Synchronized
    fun setUserId(id: String?) {
        userId = id
    }

    object Param {
        const val CONTENT_TYPE = "content_type"
        const val ITEM_CATEGORY = "item_category"
        const val ITEM_CATEGORY2 = "item_category2"
        const val ITEM_ID = "item_id"
        const val ITEM_NAME = "item_name"
        const val METHOD = "method"
        const val SCREEN_CLASS = "screen_class"
        const val SCREEN_NAME = "screen_name"
        const val SEARCH_TERM = "search_term"
    }

    object Event {
        const val SCREEN_VIEW = "screen_view"
        const val SELECT_CONTENT = "select_content"
    }

    companion object {
        private val instance = FirebaseAnalytics()

        @JvmStatic
        fun getInstance(context: Context): FirebaseAnalytics = instance
    }
}
