/*
 * Shows a queue of banner pages one at a time in a web view and closes once it runs out. idx
 * starts at -1, and each call to next moves it forward, skips any banner whose id is in the stored
 * ignore set, and loads that banner's link. The ignore set is stored in AppPref as JSON, read with
 * Jackson, and updated by the "don't show again" button.
 */
package co.zaldaza.android.view.home

import android.os.Bundle
import android.widget.ProgressBar

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatButton

import co.zaldaza.android.R
import co.zaldaza.android.api.mapper
import co.zaldaza.android.lib.AppPref
import co.zaldaza.android.lib.PrefKeys
import co.zaldaza.android.lib.webview.MyTownWebView
import co.zaldaza.android.model.group.AptBanner

import com.fasterxml.jackson.core.type.TypeReference

import kotlin.collections.getOrNull

class PopupActivity : AppCompatActivity() {

    var items: List<AptBanner>? = null
    private val pref by lazy { AppPref(this) }
    /**
     * Index of the banner on screen; -1 before the first next() call.
     */
    var idx: Int = -1
    /**
     * Link of the current banner, used by onBackPressed to tell when the web view is back at the
     * banner's first page.
     */
    var startUrl = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_popup)

        findViewById<AppCompatButton>(R.id.noMoreCloseBtn).setOnClickListener {
            // A missing or unparsable stored value falls back to an empty set, so one bad entry
            // never blocks the button.
            val set = pref.getString(PrefKeys.ignoredPopup, null)?.let {
                try { mapper.readValue(it, object: TypeReference<MutableSet<Int>>(){}) } catch (e: Exception) { null }
            } ?: mutableSetOf()
            // idx points at a shown banner here, because next() sets it before any page is loaded.
            items?.get(idx)?.id?.let{set.add(it)}
            pref.putObj(PrefKeys.ignoredPopup, set)
            next()
        }

        findViewById<AppCompatButton>(R.id.closeBtn).setOnClickListener { next() }

        // The items are read before the first next(), which depends on them; a missing extra
        // leaves items null, and next() then finishes at once.
        items = intent.getParcelableArrayListExtra<AptBanner>("items")
        findViewById<MyTownWebView>(R.id.webView).setup(findViewById<ProgressBar>(R.id.progressBar), null, this)

        next()
    }

    fun next(){
        // Pre-increment moves idx first; past the end, or with no items, the activity finishes.
        // Example: with 2 items, the third call makes idx 2, getOrNull returns null, and the
        // activity closes.
        items?.getOrNull(++idx)?: run {
            finish()
            return
        }

        val set = pref.getString(PrefKeys.ignoredPopup, null)?.let {
            try { mapper.readValue(it, object: TypeReference<MutableSet<Int>>(){}) } catch (e: Exception) { null }
        } ?: mutableSetOf()
        // Ignored banners are skipped by recursion. Example: items with ids [5, 7, 9] and 7
        // ignored show 5, then go straight from 5 to 9.
        if(set.contains(items?.getOrNull(idx)?.id)){
            next()
            return
        }

        startUrl = items?.getOrNull(idx)?.link ?: ""
        findViewById<MyTownWebView>(R.id.webView).clearHistoryWhenPageFinished = true
        findViewById<MyTownWebView>(R.id.webView).loadWithStartURL(items?.getOrNull(idx)?.link ?: "")
    }

    override fun onBackPressed() {
        // Back first walks the page history inside the current banner; at its start URL or with no
        // history, it moves to the next banner instead.
        if(findViewById<MyTownWebView>(R.id.webView).canGoBack() && findViewById<MyTownWebView>(R.id.webView).url != startUrl) {
            findViewById<MyTownWebView>(R.id.webView).goBack()
        }else next()
    }
}
