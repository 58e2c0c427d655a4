package co.zaldaza.android.view.webhome

import android.content.Intent
import android.net.Uri

import co.zaldaza.android.PATROL_ENDPOINT
import co.zaldaza.android.SSR_ENDPOINT
import co.zaldaza.android.lib.webview.WebAppArg

/**
 * Reads the page WebAppActivity opens from its intent: "webAppURLType", "webAppArg" (for FromURL),
 * and the "spotId", "userId" and "ignoreAuthList" the page is given as query parameters.
 */
class InitIntentManager {

    /** Whether the page needs a one-time password: only pages of a logged-in user get one. */
    var withOtp = false
        private set

    fun getInitURL(intent: Intent): String {
        // A missing extra, or one of another type, means Default.
        val type = intent.getSerializableExtra("webAppURLType") as? WebAppURLType ?: WebAppURLType.Default
        val arg = intent.getSerializableExtra("webAppArg") as? WebAppArg
        val patrol = type in listOf(WebAppURLType.PatrolIdle, WebAppURLType.PatrolDutyNoti, WebAppURLType.PatrolLocalNoti, WebAppURLType.PatrolNFC)
        // Set on every call, so it follows the last intent read.
        withOtp = when (type) {
            // FromURL without an arg gets no one-time password and an empty path, so the host
            // itself is opened.
            WebAppURLType.FromURL -> arg?.withOtp ?: false
            WebAppURLType.Unauthorized -> true
            else -> patrol
        }
        // Patrol pages and FromURL pages with the Security host go to PATROL_ENDPOINT; all others
        // to SSR_ENDPOINT.
        val host = if (patrol || (type == WebAppURLType.FromURL && arg?.hostType == WebAppHostType.Security)) PATROL_ENDPOINT else SSR_ENDPOINT
        val path = if (type == WebAppURLType.FromURL) arg?.path ?: "" else type.path
        return Uri.parse(host + path).buildUpon().apply {
            // Only keys present in the extras are added, as their toString: a spotId of 12 adds
            // "spotId=12".
            listOf("spotId", "userId", "ignoreAuthList").forEach { key ->
                intent.extras?.get(key)?.let { appendQueryParameter(key, it.toString()) }
            }
        }.build().toString()
    }
}
