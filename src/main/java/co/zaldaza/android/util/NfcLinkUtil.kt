/*
 * Handles NFC deep links whose host is "nfc". It reads a numeric tag id from the path and fetches
 * the tag through APIManager. The callback then opens the patrol web app, a WebView or the splash
 * screen, depending on the tag's flags. completion runs only when one of these screens is opened.
 * A failed fetch, a missing tag or spot, or a flag mix matching no branch (for example, both flags
 * false) starts nothing.
 */
package co.zaldaza.android.util

import android.content.Context
import android.content.Intent
import android.net.Uri
import co.zaldaza.android.API_ENDPOINT
import co.zaldaza.android.api.APIManager
import co.zaldaza.android.view.SplashActivity
import co.zaldaza.android.view.webhome.WebAppActivity
import co.zaldaza.android.view.webhome.WebAppURLType

object NfcLinkUtil {

    /**
     * Only the host is checked; a null uri gives false.
     */
    fun canHandle(uri: Uri?) : Boolean {
        return (uri?.host == "nfc")
    }

    fun openNfcLink(uri: Uri?, context : Context, api: APIManager, completion: (() -> Unit)?) {
        if (uri == null)
            return
        // For a path like "/patrol/42", index 0 is the empty string before the leading slash and
        // index 2 gives 42. A path with fewer segments returns here.
        val nfcId = uri.path?.split("/")?.getOrNull(2)?.toLongOrNull()
        if (nfcId == null) {
            return
        }

        api.getNFCInfo(nfcId) {
            if (!it.isSuccess()) {
                return@getNFCInfo
            }
            val nfcTag = it.result?.content?.nfcTag ?: return@getNFCInfo
            // Comparing with true makes a null flag count as unavailable.
            if (nfcTag.avaliable != true) {
                openWebViewActivity(uri.path, context, completion)
                return@getNFCInfo
            }
            // A patrol-only tag opens WebAppActivity for the spot as the root of a new task.
            if (nfcTag.bePatrol == true && nfcTag.beBeautify == false) {
                val spot = it.result?.content?.spot ?: return@getNFCInfo
                val intent = Intent(context, WebAppActivity::class.java)
                intent.putExtra("webAppURLType", WebAppURLType.PatrolNFC)
                intent.putExtra("spotId", spot.id)
                intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
                context.startActivity(intent)
                completion?.invoke()
                return@getNFCInfo
            }
            if (nfcTag.bePatrol == false && nfcTag.beBeautify == true) {
                openWebViewActivity(uri.path, context, completion)
                return@getNFCInfo
            }

            if (nfcTag.bePatrol == true && nfcTag.beBeautify == true) {
                openWebViewActivity(uri.path, context, completion)
                return@getNFCInfo
            }
        }
    }

    /**
     * For "/patrol/42", type is "patrol", so the WebView loads the check page for id 42. Other
     * types or a null path open SplashActivity. Any exception falls back to SplashActivity without
     * the task flags. The finally block runs completion in every case.
     */
    private fun openWebViewActivity(path: String?, context: Context,
                                  completion: (() -> Unit)?) {
        try {
            // Index 1 is the segment after the leading slash.
            val type = path?.split("/")?.get(1)
            val intent = if (type == NfcLinkType.patrol.name) {
                Intent(context, WebViewActivity::class.java).apply {
                    putExtra("title", "순찰/미화")
                    putExtra("url",
                        "$API_ENDPOINT/web/hrm/check/${path!!.split("/")[2]}?fetchCookie=true&hideNavBar=true")
                }
            } else {
                Intent(context, SplashActivity::class.java)
            }
            intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
            context.startActivity(intent)
        } catch (e : Exception) {
            val intent = Intent(context, SplashActivity::class.java)
            context.startActivity(intent)
        } finally {
            completion?.invoke()
        }
    }
}
