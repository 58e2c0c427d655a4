/*
 * Stand-in for com.google.firebase.iid.FirebaseInstanceId (Firebase Instance ID), which needs Google Play services
 * and a network: only the members the app calls. The token is made once per install and kept on the device in
 * the app's SharedPreferences; nothing is registered with a server.
 */
package com.google.firebase.iid

import android.app.Application
import android.content.Context
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.TaskCompletionSource
import java.util.UUID

class FirebaseInstanceId private constructor(private val context: Context) {

    val instanceId: Task<InstanceIdResult>
        get() {
            val prefs = context.getSharedPreferences("firebase_instance_id", Context.MODE_PRIVATE)
            val token = prefs.getString("token", null) ?: UUID.randomUUID().toString().also {
                prefs.edit().putString("token", it).apply()
            }
            return TaskCompletionSource<InstanceIdResult>().apply {
                setResult(object : InstanceIdResult {
                    override val token = token
                })
            }.task
        }

    companion object {
        /** The real library gets the application from its own start-up provider; this one asks the process. */
        @JvmStatic
        fun getInstance() = FirebaseInstanceId(
            Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null) as Application
        )
    }
}

interface InstanceIdResult {
    val token: String
}
