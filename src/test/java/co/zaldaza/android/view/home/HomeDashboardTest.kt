/*
 * Robolectric tests for the native home dashboard, HomeFragement, which host attaches by hand to
 * MainActivity's rootView after signing in. Once the index response has arrived, the tests check
 * three things: the section order against the index layout, the text filled in from the test
 * server's data, and each card's click-through. A click-through is read either as the next
 * activity (via follow) or as the url extra of a WebViewActivity (via opened). Other tests cover
 * weather with and without a location fix, a market's closed-day calendar, web pages loaded with
 * an auth header, a reload triggered by the static HomeFragement.shouldReload flag, and what
 * residents and managers see. Rows added with server.insert before a reload or before host are
 * what the later assertions look for.
 */
package co.zaldaza.android.view.home

import android.Manifest
import android.content.Context
import android.location.Location
import android.location.LocationManager
import android.content.ClipboardManager
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import co.zaldaza.android.api.APIList
import co.zaldaza.android.model.board.Board
import co.zaldaza.android.support.call
import co.zaldaza.android.view.board.common.BoardActivity
import android.view.ViewGroup
import co.zaldaza.android.util.WebViewActivity
import android.webkit.WebView
import java.time.Duration
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.lifecycle.Lifecycle
import androidx.viewpager.widget.ViewPager
import co.zaldaza.android.R
import co.zaldaza.android.lib.PrefKeys
import co.zaldaza.android.lib.pref
import co.zaldaza.android.support.StandInTest
import co.zaldaza.android.support.app
import co.zaldaza.android.support.await
import co.zaldaza.android.support.follow
import co.zaldaza.android.support.latestDialog
import co.zaldaza.android.support.texts
import co.zaldaza.android.support.waitToast
import co.zaldaza.android.view.home.marketdetail.MarketDetailActivity
import androidx.recyclerview.widget.RecyclerView
import com.github.mikephil.charting.charts.LineChart
import co.zaldaza.android.support.openTab
import co.zaldaza.android.support.settle
import co.zaldaza.android.support.signIn
import co.zaldaza.android.view.MainActivity
import co.zaldaza.android.view.board.common.BoardDetailActivity
import co.zaldaza.android.view.notification.NotificationActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The native dashboard, hosted in MainActivity (nothing in the code navigates to it; the home tab is the web home). */
@RunWith(RobolectricTestRunner::class)
class HomeDashboardTest : StandInTest() {

    /** The resident's dashboard in MainActivity, loaded from the index. */
    private fun host(phone: String = "01011110001", password: String = "resident1"): Pair<MainActivity, HomeFragement> {
        // Signing in comes first so the tab and the dashboard load with this account's data.
        signIn(phone, password)
        val main = openTab("0").first
        val home = HomeFragement()
        // commitNow attaches the fragment at once, so its view and child fragments exist as soon
        // as this returns.
        main.supportFragmentManager.beginTransaction().add(R.id.rootView, home).commitNow()
        // indexResponse being set is the sign that the dashboard's data arrived; every test reads
        // it or the views it filled.
        await { home.indexResponse != null }
        settle()
        return main to home
    }

    @Test
    fun indexOrdersAndFillsTheSectionsAndOpensPopupNoticeAndBell() {
        val (main, home) = host()
        val v = home.requireView()
        // Maps each section container to the type name the index layout uses for it.
        val ids = mapOf(R.id.homeBottomMenuContainer to "HomeMenu", R.id.weatherContainer to "Weather",
            R.id.maintenanceFeeContainer to "MaintenanceFee", R.id.newNoticeContainer to "NoticeBoard", R.id.surveyContainer to "Vote",
            R.id.moveContainer to "MoveReservation", R.id.marketContainer to "LocalMarket", R.id.bannerContainer to "CommerceBanners",
            R.id.vendorContainer to "Vendor", R.id.localGovContainer to "LocalGovNoticeBoard", R.id.coronaContainer to "CoronaSite")
        val container = v.findViewById<LinearLayout>(R.id.container)
        // Keeps the visible children of the container in their on-screen order and turns each into
        // its type name; mapNotNull drops any child that is not a section in the map.
        val shown = (0 until container.childCount).map { container.getChildAt(it) }.filter { it.visibility == View.VISIBLE }.mapNotNull { ids[it.id] }
        // The visible sections must be exactly the layout's types in the same order: for example,
        // if the layout lists Weather then HomeMenu, weatherContainer must come before
        // homeBottomMenuContainer and no other section may be visible.
        assertEquals(home.indexResponse!!.indexLayout!!.map { it.type }, shown)

        assertEquals("행복마을 1단지", v.findViewById<TextView>(R.id.homeAptName).text.toString())
        assertEquals("101동 동대표 선출 투표", v.findViewById<TextView>(R.id.surveySubject).text.toString())
        assertEquals("입주 예약 완료", v.findViewById<TextView>(R.id.moveTitle).text.toString())
        assertEquals("강남구 선별진료소", v.findViewById<TextView>(R.id.coronaTitleTextView).text.toString())
        assertTrue(v.findViewById<TextView>(R.id.moveMethod).text.isNotEmpty())
        val bar = v.findViewById<LinearLayout>(R.id.actionBarRightuttonContainer)
        assertEquals(View.VISIBLE, bar.getChildAt(bar.childCount - 1).visibility) // unread notifications: the dot shows

        // The popup opens once; "don't show again" keeps its id.
        val popup = follow(main, PopupActivity::class.java)
        popup.findViewById<View>(R.id.noMoreCloseBtn).performClick()
        assertTrue(popup.isFinishing)
        // Closing with "don't show again" stores the popup's id in the ignoredPopup preference.
        assertEquals("[2]", app.pref.getString(PrefKeys.ignoredPopup, null))

        // The first notice opens its post.
        val pager = v.findViewById<ViewPager>(R.id.notice_viewpager)
        // The notice pager's pages are child fragments told apart by their "position" argument;
        // position 0 is the first page.
        val notices = home.childFragmentManager.fragments.filterIsInstance<NoticeMainFragment>().first { it.requireArguments().getInt("position") == 0 }
        val list = notices.requireView().findViewById<androidx.recyclerview.widget.RecyclerView>(R.id.commu_rv)
        // Measuring and laying out by hand gives the list bound view holders; without it
        // findViewHolderForAdapterPosition returns null and the !! throws.
        list.measure(0, 0); list.layout(0, 0, 1000, 2000)
        list.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        assertTrue(follow(main, BoardDetailActivity::class.java).intent.getIntExtra("id", -1) > 0)
        // Opening a notice leaves the pager on its first page.
        assertEquals(0, pager.currentItem)

        v.findViewById<View>(R.id.homeNoti).performClick()
        follow(main, NotificationActivity::class.java)
    }

    @Test
    fun weatherWithoutThenWithLocationAndTheChartOpensAndCloses() {
        val (main, home) = host()
        val v = home.requireView()
        val temper = v.findViewById<TextView>(R.id.temperTextView)
        await { temper.text == "21.5˚" }
        assertEquals("서울 강남구", v.findViewById<TextView>(R.id.locationNameTextView).text.toString())
        // The chart's first data set holds four points.
        assertEquals(4, v.findViewById<LineChart>(R.id.chartView).data.dataSets[0].entries.size)

        val chart = v.findViewById<View>(R.id.chartContainer)
        // The chart starts collapsed at height 0, and each click on weatherCallBtnContainer
        // toggles it open or shut.
        assertEquals(0, chart.layoutParams.height)
        v.findViewById<View>(R.id.weatherCallBtnContainer).performClick(); settle()
        assertTrue(chart.layoutParams.height > 0)
        v.findViewById<View>(R.id.weatherCallBtnContainer).performClick(); settle()
        assertEquals(0, chart.layoutParams.height)

        // Location allowed but GPS off: the settings prompt; GPS on: weather for the last known place.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        val lm = app.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        // With permission granted but the GPS provider off, the location button shows the settings
        // dialog rather than asking for weather.
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false)
        v.findViewById<View>(R.id.locationBtnContainer).performClick(); settle()
        assertTrue(texts(latestDialog().window!!.decorView).contains("GPS(위치)가 비활성화 상태입니다."))
        latestDialog().dismiss()
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        // A fix stamped with the current time is given for the GPS provider once it is back on.
        shadowOf(lm).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply { latitude = 37.5; longitude = 127.03; time = System.currentTimeMillis() })
        // Clearing the temperature means the wait below can pass only after a new weather answer
        // writes it again.
        temper.text = ""
        v.findViewById<View>(R.id.locationBtnContainer).performClick()
        await { temper.text == "21.5˚" }
    }

    /**
     * Lays the list out at 1000x2000 before fetching a row, since unlaid rows have no view holder
     * and the !! would throw.
     */
    private fun row(rv: RecyclerView, i: Int): View {
        rv.measure(0, 0); rv.layout(0, 0, 1000, 2000)
        return rv.findViewHolderForAdapterPosition(i)!!.itemView
    }

    /**
     * Counts the day cells drawn at full alpha in the given colour. Cells with any other alpha are
     * skipped, and only laid-out children are counted, so the calendar must be measured and laid
     * out before each call.
     */
    private fun tinted(days: RecyclerView, color: Int) = (0 until days.childCount).map { days.getChildAt(it).findViewById<TextView>(R.id.tv_date) }
        .filter { it.alpha == 1f && it.currentTextColor == app.getColor(color) }.size

    @Test
    fun marketsShowNextClosedDayAndOpenDetailCalendarCallAndNavi() {
        val (main, home) = host()
        // The market pager's first page, chosen by its "position" argument.
        val big = home.childFragmentManager.fragments.filterIsInstance<MarketFragment>().first { it.requireArguments().getInt("position") == 0 }
        val rv = big.requireView().findViewById<RecyclerView>(R.id.market_rv)
        assertEquals(2, rv.adapter!!.itemCount)
        val first = row(rv, 0)
        assertEquals("큰마트", first.findViewById<TextView>(R.id.brandNameTextView).text.toString())
        // The next closed day is shown as a two-digit day number.
        assertTrue(first.findViewById<TextView>(R.id.numberDayTextView).text.matches(Regex("\\d\\d")))

        first.findViewById<View>(R.id.detailBtn).performClick()
        val detail = follow(main, MarketDetailActivity::class.java)
        val name = detail.findViewById<TextView>(R.id.marketNameTextView)
        await { name.text == "큰마트" }
        settle()
        val days = detail.findViewById<RecyclerView>(R.id.rv_schedule)
        // Lays out the calendar so its day cells exist as children for tinted.
        days.measure(0, 0); days.layout(0, 0, 700, 2000)
        assertEquals(2, tinted(days, R.color.color_ef3700)) // 2nd and 4th Sundays, closed
        val month = detail.findViewById<TextView>(R.id.tv_current_month).text
        detail.findViewById<View>(R.id.tv_next_month).performClick(); settle()
        // The month change rebinds the calendar, so it is laid out again before counting.
        days.measure(0, 0); days.layout(0, 0, 700, 2000)
        assertTrue(month != detail.findViewById<TextView>(R.id.tv_current_month).text)
        assertEquals(2, tinted(days, R.color.color_eb7e5c)) // next month's, expected
        detail.findViewById<View>(R.id.callBtn).performClick()
        // The call button starts a dial intent with the market's number as a tel: URI.
        assertEquals("tel:02-100-1000", shadowOf(detail).nextStartedActivity.data.toString())
        detail.findViewById<View>(R.id.moveNaviBtn).performClick()
        val navi = follow(detail, AlertNaviActivity::class.java)
        navi.findViewById<View>(R.id.copyLayout).performClick()
        waitToast("마트 주소가 복사되었어요, 내비앱에서 활용하세요!")
        val clip = (app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip!!
        // The copy button puts the market's address on the clipboard.
        assertEquals("서울시 강남구 행복로 10", clip.getItemAt(0).text.toString())

        // The phone icon on the list row asks for confirmation first; the positive button dials
        // and closes the prompt.
        first.findViewById<View>(R.id.phoneImageView).performClick()
        val alert = follow(main, AlertActivity::class.java)
        alert.findViewById<View>(R.id.positiveBtn).performClick()
        assertEquals("tel:02-100-1000", shadowOf(alert).nextStartedActivity.data.toString())
        assertTrue(alert.isFinishing)
    }

    @Test
    fun moveCardOpensTheReservationPageWhichDialsSharesItsHistoryAndCloses() {
        val (main, home) = host()
        home.requireView().findViewById<View>(R.id.moveBtn).performClick()
        val move = follow(main, MoveActivity::class.java)
        val web = move.findViewById<WebView>(R.id.webView)
        val shadow = shadowOf(web)
        assertEquals("${server.baseUrl}/web/move_reservation/entry", shadow.lastLoadedUrl)
        // The reservation page is loaded with a fetch-cookie header of "1" and a non-empty auth
        // token.
        assertEquals("1", shadow.lastAdditionalHttpHeaders["fetch-cookie"])
        assertTrue(shadow.lastAdditionalHttpHeaders["x-auth-token"]!!.isNotEmpty())

        // A tel: link is handled by the app (the client returns true) and becomes an ACTION_DIAL
        // intent.
        assertTrue(shadow.webViewClient.shouldOverrideUrlLoading(web, "tel:02-123-4567"))
        assertEquals(Intent.ACTION_DIAL, shadowOf(move).nextStartedActivity.action)

        shadow.webViewClient.onPageStarted(web, "${server.baseUrl}/web/move_reservation/history", null)
        shadow.webViewClient.onPageStarted(web, "${server.baseUrl}/web/move_reservation/history", null) // visited again: still one button
        val bar = move.findViewById<LinearLayout>(R.id.actionBarRightuttonContainer)
        // single() fails if the history page added no share button or added a second one on the
        // repeat visit.
        val share = (0 until bar.childCount).map { bar.getChildAt(it) }.single { it is TextView && it.text == "공유하기" }
        share.performClick()
        // Idles 900 ms of main-looper time after the share click and before the view gets its
        // size; the remaining time is idled once the sizes are in place.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(900))
        // Robolectric's WebView neither sizes itself nor has a page height: a 320x400 view on a 600 px page
        web.right = 320; web.bottom = 400
        // Sets the private _contentHeight field by reflection, so the page measures 600 px.
        MoveWebView::class.java.getDeclaredField("_contentHeight").apply { isAccessible = true }.setInt(web, 600)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        val chooser = shadowOf(move).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        // The share goes through a chooser wrapping ACTION_SEND, whose stream is a content URI
        // from the app's file provider.
        assertTrue(send.getParcelableExtra<Uri>(Intent.EXTRA_STREAM).toString().startsWith("content://co.zaldaza.android.fileprovider/"))

        // The close command URL is handled by the app and finishes the activity.
        assertTrue(shadow.webViewClient.shouldOverrideUrlLoading(web, "mytown://commands/close"))
        assertTrue(move.isFinishing)
    }

    @Test
    fun voteCardAndSurveyLinkOpenTheirPagesSignedInAndAskTheHomeToReload() {
        val (main, home) = host()
        // The flag is cleared first, so its being true afterwards can come only from opening the
        // vote page.
        HomeFragement.shouldReload = false
        home.requireView().findViewById<View>(R.id.surveyContainer).performClick()
        val vote = follow(main, VoteActivity::class.java)
        assertEquals("${server.baseUrl}/web/votes/app", shadowOf(vote.findViewById<WebView>(R.id.webView)).lastLoadedUrl)
        assertTrue(shadowOf(vote.findViewById<WebView>(R.id.webView)).lastAdditionalHttpHeaders["x-auth-token"]!!.isNotEmpty())
        assertTrue(HomeFragement.shouldReload)
        assertEquals("투표", vote.findViewById<TextView>(R.id.actionBarTitle).text.toString())

        home.requireView().findViewById<View>(R.id.bottomSurvey).performClick()
        val survey = follow(main, SurveyActivity::class.java)
        assertEquals("${server.baseUrl}/web/surveys", shadowOf(survey.findViewById<WebView>(R.id.webView)).lastLoadedUrl)
        assertEquals("설문", survey.findViewById<TextView>(R.id.actionBarTitle).text.toString())
    }

    /**
     * follow is called for each click, so this reads the url of the page that click just started.
     */
    private fun opened(main: MainActivity) = follow(main, WebViewActivity::class.java).intent.getStringExtra("url")

    @Test
    fun menuFeeLocalNoticeCoronaAndVendorCardsOpenTheirPages() {
        val (main, home) = host()
        val v = home.requireView()
        val menu = v.findViewById<LinearLayout>(R.id.homeBottomMenuContainer)
        // The menu is a column of rows, each holding cells; flattening gives every cell, so each
        // can be found by its label.
        val cells = (0 until menu.childCount).flatMap { r -> (menu.getChildAt(r) as ViewGroup).let { row -> (0 until row.childCount).map { row.getChildAt(it) } } }
        fun cell(text: String) = cells.first { it.findViewById<TextView>(R.id.itemHomemenuTextView).text == text }
        cell("지난방송").performClick()
        // The broadcasts link carries fetchCookie=1, while the vendors link below uses
        // fetchCookie=true with hideNavBar=true.
        assertEquals("${server.baseUrl}/web/broadcasts?fetchCookie=1", opened(main))
        cell("방문차량").performClick()
        // This menu entry opens nothing; it answers with a toast.
        waitToast("추후 지원 예정입니다")

        v.findViewById<View>(R.id.maintenanceFeeContainer).performClick()
        assertEquals("${server.baseUrl}/web/bills/111/maintenance", opened(main))
        // The first local-government notice opens its page by id, here /web/local-gov/1.
        row(v.findViewById(R.id.localGovListview), 0).performClick()
        assertEquals("${server.baseUrl}/web/local-gov/1", opened(main))
        v.findViewById<View>(R.id.coronaMore).performClick()
        assertEquals("${server.baseUrl}/web/corona", opened(main))
        v.findViewById<View>(R.id.vendorContainer).performClick()
        assertEquals("${server.baseUrl}/web/vendors?fetchCookie=true&hideNavBar=true", opened(main))
    }

    @Test
    fun noticeMoreOpensTheBoardAndBroadcastsOpenTheirPages() {
        val (main, home) = host()
        // Looks up the notice page fragment with the given position argument each time it is
        // called, so it reads the current view after the pager moves.
        fun page(position: Int) = home.childFragmentManager.fragments.filterIsInstance<NoticeMainFragment>()
            .first { it.requireArguments().getInt("position") == position }.requireView()
        page(0).findViewById<View>(R.id.moreBtn).performClick()
        val board = follow(main, BoardActivity::class.java).intent.getIntExtra("boardId", -1)
        // The board opened by "more" must be the one whose type is Notice in the boards list
        // fetched through the API.
        assertEquals("Notice", call<APIList<Board>> { getBoards(it) }.result!!.content!!.first { it.id == board }.type)

        // Moving the pager to page 1 and settling makes the second page's list available for
        // row().
        home.requireView().findViewById<ViewPager>(R.id.notice_viewpager).currentItem = 1
        settle()
        val first = row(page(1).findViewById(R.id.commu_rv), 0)
        assertTrue(texts(first).contains("단지 소독 안내 방송"))
        first.performClick()
        assertEquals("${server.baseUrl}/web/broadcasts/1", opened(main))
        page(1).findViewById<View>(R.id.moreBtn).performClick()
        assertEquals("${server.baseUrl}/web/broadcasts", opened(main))
    }

    @Test
    fun aReloadShowsTheNewNoticesAndMarkets() {
        val (main, home) = host()
        // Adds a new post to board 2 and a new market for apartment 1; only a reload can bring
        // them onto the dashboard.
        server.insert("posts", mapOf("id" to 60, "boardId" to 2, "userAuthId" to 201, "categoryId" to 3, "subject" to "단수 안내", "createdDate" to System.currentTimeMillis(),
            "status" to "Active", "viewCount" to 0, "content" to listOf(mapOf("type" to "Text", "data" to "내일 단수입니다."))))
        server.insert("markets", mapOf("id" to 9, "aptId" to 1, "marketType" to "Wal", "brandName" to "새마트", "branchName" to "행복점", "address" to "서울시 강남구 행복로 30",
            "lat" to 37.5, "lng" to 127.03, "contact" to "02-900-9000", "closedSundays" to listOf(2, 4)))
        HomeFragement.shouldReload = true // as another screen asks on its way back
        // Lowering the fragment to STARTED and raising it back to RESUMED takes it through a pause
        // and a new resume without recreating it; that resume is where the test expects the flag
        // to trigger a reload.
        main.supportFragmentManager.beginTransaction().setMaxLifecycle(home, Lifecycle.State.STARTED).commitNow()
        main.supportFragmentManager.beginTransaction().setMaxLifecycle(home, Lifecycle.State.RESUMED).commitNow()
        // Gathers the texts of the list in every fragment of the given type at position 0, laid
        // out tall (3000 px) so the new rows are bound.
        fun firstPage(type: Class<out Fragment>, list: Int) = home.childFragmentManager.fragments.filter { type.isInstance(it) && it.requireArguments().getInt("position") == 0 }
            .map { texts(it.requireView().findViewById<RecyclerView>(list).apply { measure(0, 0); layout(0, 0, 1000, 3000) }) }
        // singleOrNull gives null when there is not exactly one such page, so the wait also
        // requires that the reload left a single first page.
        await { firstPage(MarketFragment::class.java, R.id.market_rv).singleOrNull()?.any { "새마트" in it } == true }
        await { firstPage(NoticeMainFragment::class.java, R.id.commu_rv).singleOrNull()?.any { "단수 안내" in it } == true }
    }

    @Test
    fun aReservationWithoutItsMoveDateIsShownApplied() {
        // Gives this account a reservation with no move date; host for the same account below then
        // shows the completed-reservation title.
        server.insert("moveReservations", mapOf("id" to 2, "userId" to 4, "houseId" to 112, "aptId" to 1, "moveMeans" to "Elevator", "timeSlot" to "09:00~12:00", "mrStatus" to "Opened"))
        val (_, home) = host("01044440004", "multi123")
        assertEquals("입주 예약 완료", home.requireView().findViewById<TextView>(R.id.moveTitle).text.toString())
    }

    @Test
    fun managerSeesTheAuthorityTitleAndNoMoveCardOrHouseFee() {
        // A manager account: the header shows the authority title, the move and fee cards are
        // hidden and weather still shows.
        val (_, home) = host("01022220002", "manager1")
        val v = home.requireView()
        assertEquals("관리소장", v.findViewById<TextView>(R.id.homeAptHome).text.toString())
        assertEquals(View.GONE, v.findViewById<View>(R.id.moveContainer).visibility)
        assertEquals(View.GONE, v.findViewById<View>(R.id.maintenanceFeeContainer).visibility)
        assertEquals(View.VISIBLE, v.findViewById<View>(R.id.weatherContainer).visibility)
    }

    @Test
    fun residentWithoutReservationIsOfferedOne() {
        // The same account as above but without the inserted reservation: the card offers a
        // reservation and marks it as not applied.
        val (main, home) = host("01044440004", "multi123")
        val v = home.requireView()
        assertEquals("입주 예약 대기", v.findViewById<TextView>(R.id.moveTitle).text.toString())
        assertEquals("미신청", v.findViewById<TextView>(R.id.moveStatus).text.toString())
        assertEquals(View.VISIBLE, v.findViewById<View>(R.id.moveDateLayout).visibility)
        v.findViewById<View>(R.id.moveBtn).performClick()
        follow(main, MoveActivity::class.java)
    }
}
