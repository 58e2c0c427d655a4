package co.zaldaza.android.lib.webview

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.HandlerThread
import android.provider.MediaStore
import android.provider.Settings
import android.view.View
import android.webkit.WebChromeClient
import android.webkit.WebView
import co.zaldaza.android.R
import co.zaldaza.android.lib.PrefKeys
import co.zaldaza.android.lib.pref
import co.zaldaza.android.model.user.User
import co.zaldaza.android.support.awaitStart
import co.zaldaza.android.support.StandInTest
import co.zaldaza.android.support.app
import co.zaldaza.android.support.failLoad
import co.zaldaza.android.support.me
import co.zaldaza.android.support.openTab
import co.zaldaza.android.support.settle
import co.zaldaza.android.support.signIn
import co.zaldaza.android.support.waitToast
import co.zaldaza.android.support.waitUntil
import co.zaldaza.android.util.INNERCAMERA_OPEN
import co.zaldaza.android.util.PhotoActivity
import co.zaldaza.android.util.QrCaptureActivity
import co.zaldaza.android.util.WebViewActivity
import co.zaldaza.android.model.crawling.Market
import co.zaldaza.android.view.MainActivity
import co.zaldaza.android.view.SplashActivity
import co.zaldaza.android.view.auth.AuthListActivity
import co.zaldaza.android.view.board.common.BoardActivity
import co.zaldaza.android.view.home.AlertNaviActivity
import co.zaldaza.android.view.home.MoveActivity
import co.zaldaza.android.view.home.VoteActivity
import co.zaldaza.android.view.home.marketdetail.MarketDetailActivity
import co.zaldaza.android.view.board.common.BoardDetailActivity
import co.zaldaza.android.view.home.web.HomeWebView
import co.zaldaza.android.view.login.LoginActivity
import co.zaldaza.android.view.more.JalBottomSheet
import co.zaldaza.android.view.notification.NotificationActivity
import co.zaldaza.android.view.webhome.WebAppActivity
import co.zaldaza.android.view.webhome.WebAppURLType
import co.zaldaza.android.view.webhome.WebAppWebView
import com.google.zxing.client.android.Intents
import com.karumi.dexter.DexterActivity
import org.apache.commons.text.StringEscapeUtils
import java.io.File
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowActivity
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.util.DataSource
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class WebBridgeTest : StandInTest() {
    @Before
    fun start() {
        signIn("01011110001", "resident1")
    }

    /**
     * setup() takes the activity through create, start and resume, so its WebView is attached and
     * has loaded its start URL before any message is posted.
     */
    private fun webApp(): WebAppActivity = Robolectric.buildActivity(WebAppActivity::class.java,
        Intent(app, WebAppActivity::class.java).putExtra("webAppURLType", WebAppURLType.Default)).setup().get()

    /**
     * JUnit makes a new instance for each test method, so ids start again at 0 in every test and
     * the first message is "cb1".
     */
    private var ids = 0

    /** Sends the page's message as the page does (jalsaldaInterface.postMessage) and returns its callback id. */
    private fun WebView.post(category: String, action: String, args: String = "{}"): String {
        // Robolectric's shadow returns the object the app added with addJavascriptInterface under
        // this name, so this goes through the same entry point a page script uses.
        val bridge = shadowOf(this).getJavascriptInterface("jalsaldaInterface")
        // The method is looked up by name with four String parameters. If its signature changes,
        // the test fails here with NoSuchMethodException rather than at an assertion.
        val post = bridge.javaClass.getMethod("postMessage", String::class.java, String::class.java, String::class.java, String::class.java)
        // The id is made before the invoke, so any reply sent while postMessage is still running
        // already carries it. The arguments go in the order callbackId, category, action, args.
        return "cb${++ids}".also { post.invoke(bridge, it, category, action, args) }
    }

    /** The last nativeCallback the app evaluated in the page, decoded. */
    private fun WebView.answer(): JSONObject {
        // Only the most recent evaluated script is kept. A reply must therefore be read before
        // anything else evaluates JavaScript in the page, or it is lost.
        val js = shadowOf(this).lastEvaluatedJavascript
        assertTrue(js, js.startsWith("window.saldaInterface.nativeCallback(\""))
        // The text between ("" and "") is a JSON string literal. Unescaping turns, for example,
        // {\"callbackId\":\"cb1\"} into {"callbackId":"cb1"} before it is parsed.
        return JSONObject(StringEscapeUtils.UNESCAPE_JSON.translate(js.substringAfter("(\"").removeSuffix("\")")))
    }

    /**
     * Checks both the callback id and the isSuccess flag, so an unknown command is only accepted
     * when the app answers it with isSuccess false. The whole reply goes into the failure message.
     */
    private fun WebView.answered(id: String, success: Boolean = true): JSONObject =
        answer().also { assertEquals(id, it.getString("callbackId")); assertEquals(it.toString(), success, it.getBoolean("isSuccess")) }

    @Test
    fun commandsFromTheWebAppPage() {
        val screen = webApp()
        val page = screen.findViewById<WebAppWebView>(R.id.webAppWebView)
        // The shadow keeps a queue of the intents this screen started. Each nextStartedActivity
        // call takes one off the front, so assertions must take them in start order.
        val started = shadowOf(screen)

        page.answered(page.post("Command", "Toast", """{"text":"안녕하세요"}"""))
        waitToast("안녕하세요")
        // the device plays the raw sound it names; Robolectric's player needs to be told the clip's length
        val hello = DataSource.toDataSource("android.resource://co.zaldaza.android/${R.raw.audio_hello}")
        ShadowMediaPlayer.addMediaInfo(hello, ShadowMediaPlayer.MediaInfo(1000, 0))
        // The reply is only checked for success, and it must arrive while the post call is still
        // running.
        page.answered(page.post("Command", "PlaySound", """{"fileName":"audio_hello"}"""))

        // each screen the page can open, with what it hands on
        fun open(screen: String, args: String = "null"): Intent {
            // The literal null default becomes a JSON null for args. Each call takes exactly one
            // started intent, so a screen that started nothing or two would shift every later
            // check.
            page.answered(page.post("Command", "ScreenOpen", """{"openType":"push","screenName":"$screen","args":$args}"""))
            return started.nextStartedActivity
        }
        listOf("Main" to MainActivity::class.java, "AuthList" to AuthListActivity::class.java, "Notification" to NotificationActivity::class.java,
            "Move" to MoveActivity::class.java, "Vote" to VoteActivity::class.java, "Login" to LoginActivity::class.java).forEach { (name, type) ->
            assertEquals(name, type.name, open(name).component!!.className)
        }
        // The page sends the id as the string "3", yet the intent carries it as an Int extra. The
        // app converts it on the way.
        assertEquals(3, open("BoardDetail", """{"id":"3"}""").also { assertEquals(BoardDetailActivity::class.java.name, it.component!!.className) }.getIntExtra("id", 0))
        assertEquals(2, open("Board", """{"boardId":2,"title":"소통","boardType":"Free"}""").also { assertEquals(BoardActivity::class.java.name, it.component!!.className) }.getIntExtra("boardId", 0))
        // For MarketDetail the page's id ends up under the extra name "marketId", not "id".
        assertEquals(1, open("MarketDetail", """{"id":"1"}""").also { assertEquals(MarketDetailActivity::class.java.name, it.component!!.className) }.getIntExtra("marketId", 0))
        // The nested market object arrives as a serializable Market in the intent's "market"
        // extra, keeping its id of 1.
        assertEquals(1, (open("MarketDialog", """{"market":{"id":1,"brandName":"마트"},"clipboardOkMessage":"복사"}""").also { assertEquals(AlertNaviActivity::class.java.name, it.component!!.className) }
            .getSerializableExtra("market") as Market).id)
        // A WebApp screen is opened with the FromURL type, and the page's path travels inside the
        // WebAppArg extra.
        open("WebApp", """{"hostType":"Security","withOtp":false,"path":"/guide"}""").let {
            assertEquals(WebAppURLType.FromURL, it.getSerializableExtra("webAppURLType"))
            assertEquals("/guide", (it.getSerializableExtra("webAppArg") as WebAppArg).path)
        }
        page.answered(page.post("Command", "ScreenOpen", """{"openType":"push","screenName":"WebView","args":{"linkUrl":"${server.baseUrl}/web/x","title":"T"}}"""))
        assertEquals("${server.baseUrl}/web/x", started.nextStartedActivity.also { assertEquals(WebViewActivity::class.java.name, it.component!!.className) }.getStringExtra("url"))
        // An unknown screen name is answered with isSuccess false.
        page.answered(page.post("Command", "ScreenOpen", """{"openType":"push","screenName":"Nowhere"}"""), false)

        page.answered(page.post("Command", "OpenSetting"))
        started.nextStartedActivity.let {
            assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, it.action)
            // The settings screen is opened for this app's own package through a package: URI.
            assertEquals("package:co.zaldaza.android", it.dataString)
        }

        // Loading about:blank first means lastLoadedUrl only equals startURL again if Refresh
        // really reloaded the page. Without it, the initial load would already satisfy the check.
        page.loadUrl("about:blank")
        page.answered(page.post("Command", "Refresh"))
        assertEquals(screen.startURL, shadowOf(page).lastLoadedUrl)

        // a store link for an app that isn't installed
        page.answered(page.post("Command", "OpenExternalApp", """{"appLink":"com.example.none","storeLink":"com.example.none"}"""))
        assertEquals("market://details?id=com.example.none", started.nextStartedActivity.dataString)

        // the QR reader answers the page with what it read
        val qr = page.post("Command", "DeviceUse", """{"type":"QRReader"}""")
        val scan = started.nextStartedActivityForResult
        assertEquals(QrCaptureActivity::class.java.name, scan.intent.component!!.className)
        // receiveResult delivers the result to the screen's onActivityResult as the scanner would,
        // with the scanned text under Intents.Scan.RESULT.
        started.receiveResult(scan.intent, Activity.RESULT_OK, Intent().putExtra(Intents.Scan.RESULT, "APT-1-GATE"))
        // The reply carries the earlier id "qr", not a new one. This shows the app held on to the
        // callback while the scanner was open.
        assertEquals("APT-1-GATE", page.answered(qr).getJSONObject("args").getString("result"))

        // An unknown Command action is answered with isSuccess false.
        page.answered(page.post("Command", "Nothing"), false)
        page.answered(page.post("Command", "ScreenClose"))
        // ScreenClose is answered successfully and finishes the web app screen.
        assertTrue(screen.isFinishing)
    }

    @Test
    fun theWebAppPageLinksAndLoadErrors() {
        val screen = webApp()
        val page = screen.findViewById<WebAppWebView>(R.id.webAppWebView)
        val client = shadowOf(page).webViewClient
        val error = screen.findViewById<View>(R.id.errorContainer)
        failLoad(page, mainFrame = false) // one image of the page: the page stays
        // Only a main-frame failure may show the error view. The check allows GONE or INVISIBLE
        // here.
        assertTrue(error.visibility != View.VISIBLE)
        failLoad(page, mainFrame = true)
        assertEquals(View.VISIBLE, error.visibility)

        // a KakaoTalk link starts what a browser link may, never a named part of an app
        assertTrue(client.shouldOverrideUrlLoading(page, "intent:kakaolink://send?x=1#Intent;package=com.kakao.talk;component=co.zaldaza.android/co.zaldaza.android.view.login.LoginActivity;end"))
        // The intent that was started has no component and carries CATEGORY_BROWSABLE. The
        // component= part of the link was dropped, and the intent can only reach activities that
        // accept browsable links.
        shadowOf(screen).nextStartedActivity.let { assertNull(it.component); assertTrue(it.hasCategory(Intent.CATEGORY_BROWSABLE)) }

        // a phone link on a tablet without a dialer
        shadowOf(app).checkActivities(true)
        try {
            // The URL must still be claimed with true. The client therefore has to absorb the
            // failed start instead of letting the exception reach the WebView.
            assertTrue(client.shouldOverrideUrlLoading(page, "tel:02-123-4567"))
        } finally {
            // Switched back off even when the assertion fails.
            shadowOf(app).checkActivities(false)
        }
    }

    @Test
    fun aMalformedPageEventInTheWebViewScreenIsAnsweredWithAToast() {
        val screen = Robolectric.buildActivity(WebViewActivity::class.java, Intent(app, WebViewActivity::class.java).putExtra("url", "${server.baseUrl}/web/chat")).setup().get()
        // The chat screen registers a different bridge object, "webViewBridge", whose onEvent
        // takes an event name and a JSON string.
        val bridge = shadowOf(screen.findViewById<WebView>(R.id.webView)).getJavascriptInterface("webViewBridge") as MyTownWebView.WebViewBridge
        // the page calls on its own thread, which has a looper (the JavaBridge thread)
        val pageThread = HandlerThread("JavaBridge").apply { start() }
        // "{not json" cannot be parsed, so the event handler has to fail on it. The call is made
        // from a thread other than the main one, as the page's calls are.
        Handler(pageThread.looper).post { bridge.onEvent("OnDataChanged", "{not json") }
        // waitUntil idles the main looper between checks, so a toast posted there from the page
        // thread gets shown.
        waitUntil { ShadowToast.getTextOfLatestToast()?.startsWith("이벤트 에러가 발생했습니다.") == true }
        pageThread.quitSafely()
    }

    @Test
    fun homePageDataAndBottomNavigation() {
        // Tab "0" is the home tab. The fragment is required to be present, and its view must hold
        // the home WebView.
        val (main, home) = openTab("0")
        val page = home!!.requireView().findViewById<HomeWebView>(R.id.homeWebView)

        page.answered(page.post("Command", "SetVisibleBottomNavi", """{"isVisible":false}"""))
        // The bottom bar's visibility changes in posted work, so the looper must run before it is
        // checked.
        settle()
        assertEquals(View.GONE, main.findViewById<View>(R.id.bottom_nav).visibility)

        page.loadUrl("about:blank")
        page.answered(page.post("Command", "Refresh"))
        assertEquals("${server.baseUrl}/web/home", shadowOf(page).lastLoadedUrl)

        // a bottom sheet the page asks for is shown over the home screen
        page.post("Command", "ScreenOpen", """{"openType":"push","screenName":"BottomSheet","args":{"type":"contract","title":"승인중","description":"기다려주세요"}}""")
        settle()
        // single() also fails if the earlier request showed two sheets.
        assertEquals("승인중", main.supportFragmentManager.fragments.filterIsInstance<JalBottomSheet>().single().title)
        // A sheet type the app does not know is answered with isSuccess false.
        page.answered(page.post("Command", "ScreenOpen", """{"openType":"push","screenName":"BottomSheet","args":{"type":"other","title":"","description":""}}"""), false)

        // The App data reply holds the platform in "p" and a non-empty version string in "v".
        val info = page.answered(page.post("GetData", "App")).getJSONObject("args")
        assertEquals("android_google", info.getString("p"))
        assertTrue(info.getString("v").isNotEmpty())
        // Boolean results come back as the strings "false" and "true", not as JSON booleans.
        assertEquals("false", page.answered(page.post("GetData", "IsBackground")).getJSONObject("args").getString("result"))
        assertEquals("false", page.answered(page.post("GetData", "IsPatrolling")).getJSONObject("args").getString("result"))
        // The status bar height is sent as a numeric string, and it must parse as zero or more.
        assertTrue(page.answered(page.post("GetData", "StatusBarHeight")).getJSONObject("args").getString("result").toInt() >= 0)
        page.answered(page.post("GetData", "Nothing"), false)
        // An unknown category fails just as an unknown action within a known one does.
        page.answered(page.post("Elsewhere", "App"), false)
    }

    @Test
    fun eventsFromThePage() {
        val screen = webApp()
        val page = screen.findViewById<WebAppWebView>(R.id.webAppWebView)
        val started = shadowOf(screen)

        // the user says no to the location: the page learns it
        val asked = page.post("OnEvent", "LocationPermission")
        deny(screen)
        // The reply to the earlier id reports result false.
        assertFalse(page.answered(asked).getJSONObject("args").getBoolean("result"))
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        // Once both location permissions are granted, the reply has already been evaluated by the
        // time post returns.
        assertTrue(page.answered(page.post("OnEvent", "LocationPermission")).getJSONObject("args").getBoolean("result"))

        // the page changed the authority: the user it sends is stored and the app restarts from the splash screen
        val user = JSONObject(app.pref.getString(PrefKeys.me, null)!!).put("nickName", "바뀐이름").toString()
        page.answered(page.post("OnEvent", "ChangeAuth", """{"user":$user,"aptId":1,"aptName":"A","ignoreAuthList":true}"""))
        assertEquals("바뀐이름", app.pref.getObj<User>(PrefKeys.me)!!.nickName)
        started.nextStartedActivity.let {
            assertEquals(SplashActivity::class.java.name, it.component!!.className)
            // The page's ignoreAuthList flag is passed to the splash screen as an extra.
            assertTrue(it.getBooleanExtra("ignoreAuthList", false))
        }
        assertTrue(screen.isFinishing)
        // Without a user in args, ChangeAuth is answered with isSuccess false.
        page.answered(page.post("OnEvent", "ChangeAuth", """{"aptId":1}"""), false)

        // sign-up finished in the page: the app logs in with what the page sends, a guard through the splash screen
        page.answered(page.post("OnEvent", "SignUpCompleted", """{"id":"01033330003"}"""), false)
        // Logging in goes through the server asynchronously, so awaitStart runs the looper until
        // the screen has started the splash screen.
        page.post("OnEvent", "SignUpCompleted", """{"id":"01033330003","password":"guard123"}""")
        awaitStart(screen)
        assertEquals(SplashActivity::class.java.name, started.nextStartedActivity.component!!.className)
        // me() asks the server who the stored token belongs to, which shows the stored login
        // switched to the user with id 3.
        assertEquals(3, me().id)

        val logout = page.post("OnEvent", "Logout")
        awaitStart(screen)
        assertEquals(LoginActivity::class.java.name, started.nextStartedActivity.component!!.className)
        // The Logout reply is read only after the login screen has started, so it arrives with or
        // after that start.
        page.answered(logout)
        assertNull(app.pref.getString(PrefKeys.accessToken, null))
    }

    /** The user says no to what Dexter asks for, in the screen Dexter opens over [from]. */
    private fun deny(from: Activity) {
        // Dexter asks by starting its own activity. It is built from the very intent the screen
        // started, so the request it makes belongs to this prompt.
        val dexter = Robolectric.buildActivity(DexterActivity::class.java, shadowOf(from).nextStartedActivity).setup().get()
        val asked = shadowOf(dexter).lastRequestedPermission
        // Every requested permission is reported as denied, with the request code Dexter used, as
        // the system dialog would.
        dexter.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, IntArray(asked.requestedPermissions.size) { PackageManager.PERMISSION_DENIED })
        settle()
        shadowOf(app).clearNextStartedActivities() // the system's permission screen
    }

    /**
     * A minimal FileChooserParams whose mode, single accept type and capture flag steer which
     * chooser the app picks. createIntent is a plain GET_CONTENT.
     */
    private fun params(type: String, capture: Boolean, chooserMode: Int) = object : WebChromeClient.FileChooserParams() {
        override fun getMode() = chooserMode
        override fun getAcceptTypes() = arrayOf(type)
        override fun isCaptureEnabled() = capture
        override fun getTitle(): CharSequence? = null
        override fun getFilenameHint(): String? = null
        override fun createIntent() = Intent(Intent.ACTION_GET_CONTENT)
    }

    @Test
    fun fileChoosersAnswerThePage() {
        val screen = webApp()
        val page = screen.findViewById<WebAppWebView>(R.id.webAppWebView)
        val started = shadowOf(screen)
        val chrome = shadowOf(page).webChromeClient!!
        // got starts as a non-null sentinel, so a later assertNull proves the callback was really
        // given null.
        var got: List<Uri>? = listOf(Uri.EMPTY)
        // answers counts callback calls, so each check can tell that the page was answered exactly
        // once.
        var answers = 0
        // storage and camera refused: the page's file input is answered with nothing
        chrome.onShowFileChooser(page, { got = it?.toList(); answers++ }, params("*/*", false, WebChromeClient.FileChooserParams.MODE_OPEN))
        deny(screen)
        // With every permission denied, the chooser answers once with null and starts no chooser.
        assertEquals(1, answers)
        assertNull(got)

        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.CAMERA)
        fun choose(type: String, capture: Boolean = false, mode: Int = WebChromeClient.FileChooserParams.MODE_OPEN): ShadowActivity.IntentForResult {
            chrome.onShowFileChooser(page, { got = it?.toList(); answers++ }, params(type, capture, mode))
            settle()
            return started.nextStartedActivityForResult
        }
        val picked = Uri.parse("content://media/external/images/media/7")

        // any file: the system chooser (50)
        val files = choose("*/*")
        // Any accept type other than images goes to the system chooser. The single picked URI
        // reaches the callback as a one-element list.
        assertEquals(SHOW_FILE_CHOOSER, files.requestCode)
        started.receiveResult(files.intent, Activity.RESULT_OK, Intent().setData(picked))
        assertEquals(listOf(picked), got)

        // the older chooser (41) answers its single file
        var single: Uri? = null
        // The older chooser entry point takes a single-URI callback, and the app starts its own
        // request for it.
        chrome.openFileChooser({ single = it }, "image/*", "")
        val old = started.nextStartedActivityForResult
        assertEquals(OPEN_FILE_CHOOSER, old.requestCode)
        started.receiveResult(old.intent, Activity.RESULT_OK, Intent().setData(picked))
        assertEquals(picked, single)

        // images: the picker hands back what the gallery returned, cancelling answers null
        started.receiveResult(choose("image/*").intent, Activity.RESULT_OK, Intent().setData(picked))
        assertEquals(listOf(picked), got)
        // A cancelled multi-select gallery pick answers with an empty list. A cancelled camera
        // below answers with null.
        started.receiveResult(choose("image/*", mode = WebChromeClient.FileChooserParams.MODE_OPEN_MULTIPLE).intent, Activity.RESULT_CANCELED, null)
        assertEquals(emptyList<Uri>(), got)

        // the in-app camera (9982), cancelled
        val camera = choose("image/*", capture = true)
        // A capture request for images opens the camera with ACTION_IMAGE_CAPTURE under
        // INNERCAMERA_OPEN.
        assertEquals(INNERCAMERA_OPEN, camera.requestCode)
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.action)
        val before = answers
        started.receiveResult(camera.intent, Activity.RESULT_CANCELED, null)
        // A cancelled camera still answers the page, exactly once.
        assertEquals(before + 1, answers)
        assertNull(got)

        // LG phones take the picture in PhotoActivity (3939), whose file goes to the page
        val brand = Build.BRAND
        // Build.BRAND is a static final field, so it is changed by reflection. The old value is
        // saved first and put back below.
        ReflectionHelpers.setStaticField(Build::class.java, "BRAND", "lge")
        val lg = choose("image/*", capture = true)
        assertEquals(3939, lg.requestCode)
        // PhotoActivity is built from the intent the screen started, so it gets whatever extras
        // the screen put there.
        val photo = Robolectric.buildActivity(PhotoActivity::class.java, lg.intent).setup().get()
        val shot = shadowOf(photo).nextStartedActivityForResult
        // The bytes only have to exist. PhotoActivity reads the photo from photo.jpg in the
        // external cache, or in the internal cache when there is none.
        File(photo.externalCacheDir ?: photo.cacheDir, "photo.jpg").writeBytes(byteArrayOf(1, 2, 3))
        // The camera returns RESULT_OK with no data, and PhotoActivity finishes with a result
        // pointing at the file.
        shadowOf(photo).receiveResult(shot.intent, Activity.RESULT_OK, null)
        assertTrue(photo.isFinishing)
        ReflectionHelpers.setStaticField(Build::class.java, "BRAND", brand)
        // The result PhotoActivity set is handed back to the screen unchanged, as the system
        // would.
        started.receiveResult(lg.intent, shadowOf(photo).resultCode, shadowOf(photo).resultIntent)
        assertEquals("photo.jpg", got!!.single().lastPathSegment)
    }
}
