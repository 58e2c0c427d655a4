/*
 * Tests, under Robolectric and after signing in, two flows that start at SplashActivity: a guard's
 * patrol, and NFC deep links. In the patrol test the splash opens a WebAppActivity whose page
 * sends bridge calls; PatrolStart starts LocationService, which the test creates and feeds each
 * recorded intent by hand, because Robolectric only records startService calls. Simulated GPS
 * fixes inside spots then drive check-ins, notifications, JavaScript callbacks and stored position
 * logs. Stopping uploads those logs, first against a server that refuses them, then again through
 * PatrolDB. The order of steps matters, since each step reads state left by the one before.
 */
package co.zaldaza.android.view.webhome

import android.Manifest
import android.app.ActivityManager
import android.app.Notification
import android.app.NotificationManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.net.Uri
import android.os.Looper
import android.os.SystemClock
import co.zaldaza.android.API_ENDPOINT
import co.zaldaza.android.AppStatus
import co.zaldaza.android.PATROL_ENDPOINT
import co.zaldaza.android.R
import co.zaldaza.android.lib.LocationService.LocationService
import co.zaldaza.android.lib.LocationService.PatrolActions
import co.zaldaza.android.support.awaitStart
import co.zaldaza.android.support.StandInTest
import co.zaldaza.android.support.app
import co.zaldaza.android.support.await
import co.zaldaza.android.support.call
import co.zaldaza.android.support.settle
import co.zaldaza.android.support.signIn
import co.zaldaza.android.util.NFCAndSpot
import co.zaldaza.android.util.WebViewActivity
import co.zaldaza.android.util.patrol.log.AppDatabase
import co.zaldaza.android.util.patrol.log.PatrolDB
import co.zaldaza.android.view.SplashActivity
import co.zaldaza.android.api.APIManager
import co.zaldaza.android.api.APIObject
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.time.Duration
import java.util.concurrent.Callable
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicInteger
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PatrolTest : StandInTest() {
    /**
     * Runs before each test, so every splash below starts after signIn with these credentials.
     */
    @Before
    fun start() {
        signIn("01033330003", "guard123")
    }

    /** SplashActivity started with [intent], and the intent of the screen it goes on to. */
    private fun splashTo(intent: Intent): Intent {
        val splash = Robolectric.buildActivity(SplashActivity::class.java, intent).setup()
        awaitStart(splash.get())
        // Reads the intent the splash passed to startActivity, then takes the splash to destroyed
        // so no live splash stays behind.
        return shadowOf(splash.get()).nextStartedActivity.also { splash.pause().stop().destroy() }
    }

    /** The page's bridge call (jalsaldaInterface.postMessage), as in WebBridgeTest. */
    private fun WebAppWebView.post(action: String, args: String = "{}") {
        // The bridge object's class is not referenced here, so postMessage is found and called by
        // reflection with callback "cb", event "OnEvent", the action and its JSON arguments, which
        // default to "{}".
        val bridge = shadowOf(this).getJavascriptInterface("jalsaldaInterface")
        bridge.javaClass.getMethod("postMessage", String::class.java, String::class.java, String::class.java, String::class.java)
            .invoke(bridge, "cb", "OnEvent", action, args)
    }

    /** A position fix from the device's GPS, a quarter minute after the last. */
    private fun at(lat: Double, lng: Double) {
        // Advances the main looper's clock 15 s before each fix, so the fix times set below are 15
        // s apart and any main-looper work due by then runs first.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15))
        val manager = app.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        shadowOf(manager).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
            latitude = lat
            longitude = lng
            time = System.currentTimeMillis()
            elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
        })
    }

    /**
     * The count is read on a fresh single-thread executor and waited on with get(), so the query
     * runs off the test's main thread.
     */
    private fun storedLogs() = Executors.newSingleThreadExecutor().submit(Callable { AppDatabase.getInstance(app).dao().getCount() }).get()

    @Test
    fun guardPatrolsFromTheSplashScreen() {
        // Granted before the splash starts, so location access is already allowed when the service
        // later asks for fixes.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        val idle = splashTo(Intent(app, SplashActivity::class.java))
        assertEquals(WebAppURLType.PatrolIdle, idle.getSerializableExtra("webAppURLType"))
        val screenCtl = Robolectric.buildActivity(WebAppActivity::class.java, idle).setup()
        val page = screenCtl.get().findViewById<WebAppWebView>(R.id.webAppWebView)
        await { shadowOf(page).lastLoadedUrl != null }
        // The page URL must start with PATROL_ENDPOINT followed by "?" and must carry an otp
        // parameter.
        assertTrue(shadowOf(page).lastLoadedUrl, shadowOf(page).lastLoadedUrl.startsWith("$PATROL_ENDPOINT?") && "otp=" in shadowOf(page).lastLoadedUrl)

        // the system runs one service for the page's start and the screen's bind
        val service = Robolectric.buildService(LocationService::class.java).create()
        // One LocationService instance answers both the bind and the started intents, so the bound
        // screen and the commands reach the same service.
        val component = ComponentName(app, LocationService::class.java)
        shadowOf(app).setComponentNameAndServiceForBindService(component, service.get().onBind(null))
        page.post("PatrolStart", """{"patrolId":7,"userId":3,"expireMinute":0,"spotList":[
            {"id":1,"name":"정문","lat":37.4979,"lng":127.0276,"range":20},{"id":2,"name":"지하주차장 입구","lat":37.4983,"lng":127.0281,"range":30},
            {"id":3,"name":"놀이터","lat":37.4975,"lng":127.0270,"range":20}]}""")
        // PatrolStart records two intents in order: first the Start command, then the screen's
        // bind to the same component.
        val begin = shadowOf(app).nextStartedService
        assertEquals(PatrolActions.Start.name, begin.action)
        assertEquals(component, shadowOf(app).nextStartedService.component) // the screen's bind
        // Start ids rise with each command: 1 here, then 2 for the check-in and 3 for the stop.
        service.withIntent(begin).startCommand(0, 1)
        settle()
        // The Start command must have put the service in the foreground with notification id 9862.
        assertEquals(9862, shadowOf(service.get()).lastForegroundNotificationId)
        val activities = app.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        // Makes ActivityManager report LocationService as running to any code that checks running
        // services.
        shadowOf(activities).setServices(listOf(ActivityManager.RunningServiceInfo().apply { this.service = component }))

        // checked in at spot 2 in the page: the service won't check it again by position
        page.post("PatrolSpotCheckIn", """{"spotId":2}""")
        service.withIntent(shadowOf(app).nextStartedService).startCommand(0, 2)
        // The page's check-in reaches the service as a command and records spot 2 as the most
        // recent one.
        assertEquals(2L, WebAppActivity.recentlyCheckedSpotId)

        // in the background, a fix inside spot 1 checks it in with the server, notifies and tells the page
        screenCtl.pause().stop()
        assertEquals(AppStatus.BACKGROUND, app.appStatus)
        // The first fix is at spot 2's coordinates, already checked in, and the second is at spot
        // 1's, so only spot 1 gets checked here.
        at(37.4983, 127.0281)
        at(37.4979, 127.0276)
        val notifications = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
        await { notifications.getNotification(9863) != null }
        assertEquals("순찰구역명 : 정문", notifications.getNotification(9863).extras.getString(Notification.EXTRA_TITLE))
        await { "nativeGPScheked" in shadowOf(page).lastEvaluatedJavascript }
        assertEquals(1L, WebAppActivity.recentlyCheckedSpotId)
        // On the server, tag 1001's spot now shows as checked, while tag 1002's spot stays
        // unchecked.
        val tag = call<APIObject<NFCAndSpot>> { getNFCInfo(1001, it) }.result!!.content!!
        assertTrue(tag.spot!!.checked)
        val tag2 = call<APIObject<NFCAndSpot>> { getNFCInfo(1002, it) }.result!!.content!!
        assertTrue(!tag2.spot!!.checked)

        // a second spot checked while the first one's notification is untapped: the tap opens the spot it shows
        at(37.4975, 127.0270)
        await { notifications.getNotification(9863).extras.getString(Notification.EXTRA_TITLE) == "순찰구역명 : 놀이터" }
        // Clears earlier recorded activities, so the next read is the one started by the
        // notification tap.
        shadowOf(app).clearNextStartedActivities()
        notifications.getNotification(9863).contentIntent.send()
        // The notification was replaced with spot 3's title, so its tap opens spot 3, not spot 1.
        assertEquals(3L, shadowOf(app).nextStartedActivity.getLongExtra("spotId", 0))

        // stopping sends the patrol's positions to the server; refused, they are kept for the next end, which sends them
        await { storedLogs() == 3 }
        val refused = AtomicInteger()
        // Port 0 picks a free port; every request is counted and answered with HTTP 500.
        val failing = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            createContext("/") { ex -> refused.incrementAndGet(); ex.sendResponseHeaders(500, -1); ex.close() }
            start()
        }
        API_ENDPOINT = "http://127.0.0.1:${failing.address.port}"
        page.post("PatrolStop")
        // The Stop command, delivered with start id 3, must stop the service itself and clear the
        // recent spot.
        service.withIntent(shadowOf(app).nextStartedService.also { assertEquals(PatrolActions.Stop.name, it.action) }).startCommand(0, 3)
        assertTrue(shadowOf(service.get()).isStoppedBySelf)
        assertNull(WebAppActivity.recentlyCheckedSpotId)
        // Waits for exactly one refused upload and for no call still running on the client's
        // dispatcher, so the refusing server is not stopped in the middle of a call.
        await { refused.get() == 1 && APIManager.client.dispatcher.runningCallsCount() == 0 }
        failing.stop(0)
        API_ENDPOINT = server.baseUrl
        // With the endpoint back on the test server, ending patrol 7 through PatrolDB sends the
        // logs kept after the refusal.
        PatrolDB(app).endPatrol(7, null)
        await { server.patrolLogs().isNotEmpty() }
        val batch = server.patrolLogs().single()
        assertEquals(7, batch["patrolId"])
        // The single batch holds the latitudes of all three fixes, so the logs kept after the
        // refusal are the ones sent.
        assertEquals(setOf(37.4983, 37.4979, 37.4975), (batch["logs"] as List<*>).map { (it as Map<*, *>)["lat"] }.toSet())
    }

    @Test
    fun nfcTagsOpenTheirPages() {
        fun tag(id: Int) = splashTo(Intent(Intent.ACTION_VIEW, Uri.parse("mytown://nfc/patrol/$id"), app, SplashActivity::class.java))
        // a patrol tag opens the patrol page of its spot
        val patrol = tag(1001)
        assertEquals(WebAppURLType.PatrolNFC, patrol.getSerializableExtra("webAppURLType"))
        val page = Robolectric.buildActivity(WebAppActivity::class.java, patrol).setup().get().findViewById<WebAppWebView>(R.id.webAppWebView)
        await { shadowOf(page).lastLoadedUrl != null }
        // Tag 1001 opens the patrol page with spotId 1.
        assertEquals("1", Uri.parse(shadowOf(page).lastLoadedUrl).getQueryParameter("spotId"))
        // a cleaning tag opens its check page
        val clean = tag(1002)
        assertEquals(WebViewActivity::class.java.name, clean.component!!.className)
        // Tag 1002 opens WebViewActivity on its check page under the server's base URL, with
        // fetchCookie and hideNavBar set to true.
        assertEquals("${server.baseUrl}/web/hrm/check/1002?fetchCookie=true&hideNavBar=true", clean.getStringExtra("url"))
    }
}
