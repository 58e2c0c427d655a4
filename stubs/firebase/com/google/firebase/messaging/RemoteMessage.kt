/*
 * Stand-in for com.google.firebase.messaging.RemoteMessage (Firebase Cloud Messaging): only the members the app
 * reads. Built from a push's extras: "from" is the sender, "gcm.notification.title" and "gcm.notification.body"
 * make the notification, every other string extra is a data entry.
 */
package com.google.firebase.messaging

import android.os.Bundle

class RemoteMessage(extras: Bundle) {

    val from: String? = extras.getString("from")

    val data: MutableMap<String, String> = extras.keySet()
        .filter { it != "from" && !it.startsWith(NOTIFICATION) && extras.get(it) is String }
        .associateWith { extras.getString(it)!! }.toMutableMap()

    val notification: Notification? = extras.getString(NOTIFICATION + "title").let { title ->
        val body = extras.getString(NOTIFICATION + "body")
        if (title == null && body == null) null else Notification(title, body)
    }

    class Notification(val title: String?, val body: String?)

    private companion object {
        const val NOTIFICATION = "gcm.notification."
    }
}
