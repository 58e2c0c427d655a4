/*
 * Starts every activity declared in the app's manifest under Robolectric and records those that
 * throw or show nothing. It then scans the source files for Name::class.java references and checks
 * that each concrete Activity they name is declared. A signed-in session supplies real board,
 * post, market, message, notification and survey objects for the intents that need extras. All
 * problems go into one list that is compared with an empty string, so one run reports every
 * failing activity at once.
 */
package co.zaldaza.android

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.view.ViewGroup
import co.zaldaza.android.api.APIList
import co.zaldaza.android.api.APIObject
import co.zaldaza.android.api.APIPage
import co.zaldaza.android.model.IndexResponse
import co.zaldaza.android.model.board.Board
import co.zaldaza.android.model.board.Post
import co.zaldaza.android.model.msg.Message
import co.zaldaza.android.model.msg.Notification
import co.zaldaza.android.model.survey.Survey
import co.zaldaza.android.support.StandInTest
import co.zaldaza.android.support.app
import co.zaldaza.android.support.call
import co.zaldaza.android.support.settle
import co.zaldaza.android.support.signIn
import co.zaldaza.android.util.QrCaptureActivity
import co.zaldaza.android.view.MainActivity
import co.zaldaza.android.view.webhome.WebAppURLType
import com.google.zxing.integration.android.IntentIntegrator
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Every activity of the manifest starts from the intent its callers send; every activity the code starts is declared. */
@RunWith(RobolectricTestRunner::class)
class ActivitiesTest : StandInTest() {

    @Test
    fun everyDeclaredActivityStartsAsTheAppStartsItAndEveryStartedOneIsDeclared() {
        // Signing in first lets the calls below return this resident's data. Each !! and first()
        // fails the test at once if the server returns none.
        signIn("01011110001", "resident1")
        val index = call<APIObject<IndexResponse>> { index(it) }.result!!.content!!
        // This takes the first board with categories, because BoardFormActivity, CategoryActivity
        // and SearchActivity all read board.categories[0].
        val board = call<APIList<Board>> { getBoards(it) }.result!!.content.first { it.categories.isNotEmpty() }
        val post = call<APIPage<Post>> { getPosts(board.id, null, null, null, 0, it) }.result!!.content!!.first()
        // first() needs at least one market across the wal and medium lists together.
        val market = (index.markets!!.wal.orEmpty() + index.markets!!.medium.orEmpty()).first()
        val message = call<APIPage<Message>> { getMessage(0, it) }.result!!.content!!.first()
        val notification = call<APIPage<Notification>> { getNotification(0, it) }.result!!.content!!.first()
        val survey = call<APIPage<Survey>> { getSurveys(true, 0, it) }.result!!.content!!.first()
        val file = "${server.baseUrl}/files/apt.png"
        val p = "co.zaldaza.android."
        // Keyed by fully qualified class name. A declared activity missing from this map starts
        // with an intent that carries only its class name.
        val extras: Map<String, Intent.() -> Unit> = mapOf(
            "${p}view.SplashActivity" to { action = Intent.ACTION_MAIN; addCategory(Intent.CATEGORY_LAUNCHER) },
            "${p}view.auth.sign_up.SignUpNp5AlertActivity" to {
                putExtra("aptName", "행복마을 1단지"); putExtra("realName", "김주민"); putExtra("houseName", "1001"); putExtra("blockName", "101")
            },
            "${p}view.board.common.BoardActivity" to { putExtra("boardId", 1) },
            "${p}view.board.common.BoardDetailActivity" to { putExtra("id", post.id) },
            "${p}view.board.common.BoardFormActivity" to { putExtra("board", board); putExtra("selectedCategoryId", board.categories[0].id) },
            "${p}view.board.common.CategoryActivity" to {
                putExtra("category", board.categories); putExtra("initialSelectedId", board.categories[0].id); putExtra("includeAll", false)
            },
            "${p}view.board.common.ImageZoomActivity" to { putExtra("url", file) },
            "${p}view.board.common.PDFViewActivity" to { putExtra("url", "${server.baseUrl}/files/rules.pdf"); putExtra("fileName", "rules.pdf"); putExtra("tabPageNum", 0) },
            "${p}view.board.common.SearchActivity" to { putExtra("board", board); putExtra("categoryName", board.categories[0].name) },
            "${p}view.home.AlertActivity" to { putExtra("market", market) },
            "${p}view.home.AlertNaviActivity" to { putExtra("market", market) },
            "${p}view.home.MoveActivity" to { putExtra("isPush", true) },
            "${p}view.home.PopupActivity" to { putParcelableArrayListExtra("items", ArrayList(index.popupList.orEmpty())) },
            "${p}view.home.marketdetail.MarketDetailActivity" to { putExtra("marketId", market.id) },
            "${p}view.webhome.WebAppActivity" to { putExtra("webAppURLType", WebAppURLType.Onboarding) },
            "${p}util.WebViewActivity" to { putExtra("url", "$API_ENDPOINT/web/vendors"); putExtra("title", "전화번호부") },
            "${p}__temp.activities.MessageDetailActivity" to { putExtra("message", message) },
            "${p}__temp.activities.MessageFormActivity" to { putExtra("user", post.writer) },
            "${p}__temp.activities.NotificationDetailActivity" to { putExtra("notification", notification) },
            "${p}__temp.activities.SurveyDetailActivity" to { putExtra("surveyIdx", survey.id) },
        )
        // IntentIntegrator builds the scanner's intent from an activity, so a real MainActivity is
        // set up first.
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val declared = app.packageManager.getPackageInfo(app.packageName, PackageManager.GET_ACTIVITIES).activities.map { it.name }
        val failures = mutableListOf<String>()
        for (name in declared) {
            // QrCaptureActivity gets the same scan intent IntentIntegrator builds for the app, not
            // a bare one.
            val intent = if (name == QrCaptureActivity::class.java.name)
                IntentIntegrator(main).setCaptureActivity(QrCaptureActivity::class.java).setOrientationLocked(false).createScanIntent()
            else Intent().setClassName(app, name).apply { extras[name]?.invoke(this) }
            try {
                // setup() takes the activity through create, start and resume. Any throwable,
                // including one from Class.forName, is caught below and recorded, so the loop goes
                // on to the next activity.
                val screen = Robolectric.buildActivity(Class.forName(name).asSubclass(Activity::class.java), intent).setup().get()
                settle()
                // Drains every activity this one started. One that handed off to another is not
                // required to show a layout.
                val handsOn = generateSequence { shadowOf(screen).nextStartedActivity }.count() > 0 // e.g. to the camera
                // A failure only when the activity has not finished, started nothing and put no
                // view into its content frame.
                if (!screen.isFinishing && !handsOn && screen.findViewById<ViewGroup>(android.R.id.content).childCount == 0) failures += "$name shows no layout"
            } catch (e: Throwable) {
                failures += "$name: $e"
            }
        }

        // X::class.java in the code, for an activity class: each must be declared
        val classes = File("target/classes").walk().filter { it.extension == "class" }.groupBy { it.nameWithoutExtension }
        // The regex matches any Name::class.java, including classes that are not activities; those
        // are dropped below by class.
        val names = (File("src/main/java").walk() + File("stubs").walk()).filter { it.extension == "kt" }
            .flatMap { Regex("""\b(\w+)::class\.java""").findAll(it.readText()).map { m -> m.groupValues[1] } }.toSet()
        // One simple name can match compiled classes in several packages. All of them are loaded
        // without running their initializers, and only concrete Activity subclasses are kept.
        val started = names.flatMap { classes[it].orEmpty() }
            .map { Class.forName(it.relativeTo(File("target/classes")).path.removeSuffix(".class").replace('/', '.'), false, javaClass.classLoader) }
            .filter { Activity::class.java.isAssignableFrom(it) && !java.lang.reflect.Modifier.isAbstract(it.modifiers) }
        // Checks the scan itself: if the paths or the regex matched nothing, started would be
        // empty and the declaration check would pass with nothing tested.
        assertTrue(MainActivity::class.java in started)
        failures += started.map { it.name }.filter { it !in declared }.map { "$it is started but not declared" }
        // Comparing with an empty string puts every collected failure into the assertion message.
        assertEquals("", failures.joinToString("\n"))
    }
}
