/*
 * MainActivity hosts the app's bottom-tab navigation and answers the callbacks that
 * AbstractWebAppActivity declares. setInitNavigator installs a KeepStateNavigator on the nav host
 * and then replaces the bottom bar's listener with one that logs each tab change, then gates the
 * Board and Billing tabs on the cached User before navigating. onResume reloads that User from
 * AppPref, may show a marketing-consent dialog, and then applies a tab index carried in the launch
 * intent. moveScene and moveBottomTab select tabs by setting selectedItemId, so every programmatic
 * move passes through the same gate. Activity results and back presses are forwarded to the board
 * post fragment or the home web fragment when one of them is current.
 */
package co.zaldaza.android.view

import android.content.Intent
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.drawerlayout.widget.DrawerLayout
import androidx.fragment.app.Fragment
import androidx.navigation.Navigation
import androidx.navigation.findNavController
import androidx.navigation.ui.NavigationUI
import androidx.navigation.ui.setupWithNavController

import co.zaldaza.android.R
import co.zaldaza.android.api.APIManager
import co.zaldaza.android.api.mapper
import co.zaldaza.android.lib.AnalyticsManager
import co.zaldaza.android.lib.AnalyticsWebInterface
import co.zaldaza.android.lib.AppPref
import co.zaldaza.android.lib.LocationService.PatrolActions
import co.zaldaza.android.lib.PrefKeys
import co.zaldaza.android.lib.webview.MyTownWebView
import co.zaldaza.android.lib.webview.NormalSceneArg
import co.zaldaza.android.lib.webview.PatrolStartDTO
import co.zaldaza.android.lib.webview.ScreenOpen
import co.zaldaza.android.model.etc.ImgPickerOpenType
import co.zaldaza.android.model.user.AuthorityType
import co.zaldaza.android.model.user.User
import co.zaldaza.android.navigation.KeepStateNavigator
import co.zaldaza.android.util.DeepLinkUtil
import co.zaldaza.android.util.WebViewActivity
import co.zaldaza.android.view.board.BoardContainerFragment
import co.zaldaza.android.view.board.BoardPostFragment
import co.zaldaza.android.view.home.web.HomeWebFragment
import co.zaldaza.android.view.more.BottomSheetType
import co.zaldaza.android.view.more.JalBottomSheet
import co.zaldaza.android.view.webhome.AbstractWebAppActivity

import com.fasterxml.jackson.core.JsonProcessingException
import com.fasterxml.jackson.module.kotlin.readValue
import com.google.android.material.bottomnavigation.BottomNavigationView

import kotlinx.android.synthetic.main.activity_main.*

/**
 * Main Activity class
 */
class MainActivity() : AbstractWebAppActivity() {

    // Holds the time of the last back press that showed the exit toast. Because it starts at 0,
    // the first finishAPP call always falls outside the window.
    var pastTime: Long = 0 //CLOSING TIME
    // Keeps onResume from stacking a second marketing dialog while one is open. The dismiss
    // listener clears it.
    var dialogPopup : Boolean = false
    private var user: User? = null
    val APP_FINISH_INTERVAL_TIME = 3000L

    // A tab index taken from the launch intent. onResume applies it once.
    var moveTab : Int? = null

    val REQUEST_CODE_MOVE = 1882

    companion object {
        /**
         * This flag is kept in the companion, so every instance shares it, and onCreate resets it
         * each time it runs.
         */
        var popupFlag = false
    }

    private val pref: AppPref by lazy {  AppPref(this) }

    // This listener replaces the one that setupWithNavController installs, so it must call
    // onNavDestinationSelected itself. Returning false leaves the current tab selected.
    private val mOnNavigationItemSelectedListener = BottomNavigationView.OnNavigationItemSelectedListener { menuItem ->
        AnalyticsWebInterface(this).logEvent("tab_change", mapOf("type" to menuItem.title))
        // Tabs are matched by their menu title text, so renaming a title in the menu silently
        // removes its gate.
        when (menuItem.title) {
            "게시판" -> {
                if (!canChangeTab("Board")) {
                    return@OnNavigationItemSelectedListener false
                }
            }
            "고지서" -> {
                if (!canChangeTab("Billing")) {
                    return@OnNavigationItemSelectedListener false
                } else {
                    val auth = user?.selectedAuth?.type
                    // A null user or a null selectedAuth also fails this check. For example, with
                    // no cached user the auth is null, so the toast shows and the bar goes back to
                    // home.
                    if (auth != AuthorityType.Resident) {
                        Toast.makeText(this, "관리자는 이용하실 수 없습니다.", Toast.LENGTH_SHORT).show()
                        moveBottomTab(0)
                        return@OnNavigationItemSelectedListener false
                    }
                }
            }
        }

        NavigationUI.onNavDestinationSelected(menuItem, Navigation.findNavController(this@MainActivity, R.id.nav_host_fragment))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)


        // The drawer cannot be swiped open; only code can open it.
        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED) //draw close

        // This must run after setContentView, because it looks up nav_host_fragment and
        // bottom_nav.
        setInitNavigator()
        popupFlag = false

        user = pref.getObj<User>(PrefKeys.me)

        // An extra of "1" becomes tab 1, the board. A non-numeric extra makes toInt throw here.
        moveTab = intent.getStringExtra("moveTab")?.toInt()
    }

    public override fun onResume() {
        super.onResume()
        AnalyticsManager(this).screenView("Main", "MainActivity")
        MyTownWebView.currentChatRoomId = null
        MyTownWebView.shouldPushService = false

        user = pref.getObj<User>(PrefKeys.me)
        // The dialog appears only when a cached user exists who has not yet been asked, and no
        // dialog is already open.
        if (user != null && !user!!.marketingRequested && !dialogPopup) {
            dialogPopup = true
            AlertDialog.Builder(this@MainActivity)
                    .setTitle("마케팅 정보 수신동의")
                    .setMessage("아파트 생활에 유용한 정보를 전달해드립니다. 동의하시겠습니까?")
                    .setNeutralButton("약관보기") { dialog, _ ->
                        val intent = Intent(this@MainActivity, WebViewActivity::class.java).apply {
                            putExtra("title", "약관보기")
                            putExtra("url", "https://www.neighborhood-app.example/terms/marketing")
                        }
                        this@MainActivity.startActivity(intent)
                        // Dismissing the dialog fires the dismiss listener, and nothing records an
                        // answer, so the dialog returns on a later resume.
                        dialog?.dismiss()
                    }
                    .setPositiveButton("동의") { _,_ ->
                        requestMarketingAgreement(true)
                    }
                    .setNegativeButton("거부") { _, _ ->
                        requestMarketingAgreement(false)
                    }.setOnDismissListener {
                        dialogPopup = false
                    }.show()
        }
        // The value is cleared after use so that coming back to this activity does not move the
        // tab again.
        moveTab?.let {
            moveBottomTab(it)
            moveTab = null
        }
    }

    // The cached user is updated and saved only when the API reports success, so a failed call
    // leaves marketingRequested false and the dialog reappears. The agreement toast does not wait
    // for the response.
    private fun requestMarketingAgreement(agreement: Boolean) {
        APIManager(this).setMarketingAgreementRequested(agreement) {
            if (it.isSuccess) {
                user?.marketingRequested = true
                user?.marketingAgreement = agreement
                user?.let {
                    pref.putObj(PrefKeys.me, it)
                }
            }
        }
        if (agreement) {
            Toast.makeText(this@MainActivity, "마케팅 정보 수신에 동의하셨습니다.", Toast.LENGTH_SHORT).show()
        }
    }

    override fun showErrorViews() {
        //NOP
    }

    override fun hideErrorViews() {
        //NOP
    }

    override fun startImgPicker(type: ImgPickerOpenType) {
        //NOP
    }

    override fun startLoad() {
        //NOP
    }

    // Returns false and shows a sheet only when the selected auth is uncertified and
    // apt.contracted is true or false. A null apt, a null contracted value or an absent user lets
    // the tab change. The where argument is the label passed to showWithGA.
    private fun canChangeTab(where: String): Boolean {
        user?.selectedAuth?.let { auth ->
            if (auth.isUncertifiedUser) {
                auth.apt?.let { apt ->
                    if (apt.contracted == true) {
                        val sheet = JalBottomSheet(
                                type = BottomSheetType.Contract,
                                title = "⌛️\n 지금은 승인중\n일부 기능만 사용할 수 있어요.",
                                des = "영업일 기준 2~3일 정도 소요됩니다.\n조금만 기다려주세요."
                        )
                        sheet.showWithGA(supportFragmentManager, sheet.tag, where, this)
                        return false
                    } else if (apt.contracted == false) {
                        val sheet = JalBottomSheet(
                                type = BottomSheetType.NotContracted,
                                title = "\uD83D\uDEA7\n 지금은 일부 기능만 \n사용할 수 있어요.",
                                des = "빨리 만나볼 수 있도록 노력하겠습니다.\n조금만 기다려주세요."
                        )
                        sheet.showWithGA(supportFragmentManager, sheet.tag, where, this)
                        return false
                    }
                }
            }
        }
        return true
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // This accepts result codes 100 through 103 for request 98, and relies on those constants
        // being contiguous.
        if(requestCode == POST_CHANGE && resultCode in RESULT_POST_WRITE..RESULT_POST_UNBLOCK_USER) {
            val currentFragment = getCurrentContainerFragment() as? BoardContainerFragment
            val fragment = currentFragment?.currentFragment as? BoardPostFragment
            fragment?.onActivityResult(requestCode, resultCode, data)
        }
        // The home page's file chooser is answered through its fragment.
        (getCurrentContainerFragment() as? HomeWebFragment)?.onActivityResult(requestCode, resultCode, data)
    }

    // Back presses go first to the open drawer, then to the home web fragment, which handles its
    // own back, and only then to the default handling.
    override fun onBackPressed() {
        if (drawerLayout.isDrawerOpen(nvView)) {
            drawerLayout.closeDrawer(Gravity.END)
        } else if (getCurrentContainerFragment() is HomeWebFragment) {
            (getCurrentContainerFragment() as HomeWebFragment).onBackPressed()
        } else {
            super.onBackPressed()
        }
    }

    // The change is posted with runOnUiThread, so callers on other threads can use it.
    override fun setVisibleBottomNavigation(visibility : Boolean) {
        if (visibility == true){
            this.runOnUiThread {
                findViewById<BottomNavigationView>(R.id.bottom_nav).visibility = View.VISIBLE
            }

        } else if (visibility == false){
            this.runOnUiThread {
                findViewById<BottomNavigationView>(R.id.bottom_nav).visibility = View.GONE
            }

        }
    }
    @Throws(JsonProcessingException::class)
    override fun moveScene(args: String) {
        // Malformed JSON propagates as a JsonProcessingException.
        val openScene: ScreenOpen<NormalSceneArg> = mapper.readValue(args)

        // Only the "Board" screen is handled; any other screenName is ignored.
        if (openScene.screenName == "Board") {
            DeepLinkUtil.shouldReplaceBoardPostFragment = true
            // When the id is missing or not numeric, DeepLinkUtil.boardId keeps its previous
            // value.
            openScene.args?.id?.toIntOrNull()?.let { DeepLinkUtil.boardId = it }
            this.runOnUiThread {
                // Selecting the tab fires the item listener, so canChangeTab can still refuse the
                // move.
                moveBottomTab(1)
            }
        }
    }

    override fun controlBottomSheet(type: BottomSheetType, title: String, des: String) {
        val sheet = JalBottomSheet(
                type = type,
                title = title,
                des = des
        )
        sheet.show(supportFragmentManager, sheet.tag)
    }

    override fun handlePatrol(patrolDTO: PatrolStartDTO?, type: PatrolActions, spotId: Long?) {
        //NOP
    }

    override fun SignUpCompleted(id: String, pw: String) {
        //NOP 회원가입 완료
    }

    // Two calls within 3000 ms close the activity. For example, a call at t=10,000 sets pastTime,
    // and a second at 12,500 (interval 2,500) finishes. A second call at 14,000 (interval 4,000)
    // shows the toast again and resets pastTime. A negative interval counts as outside the window.
    fun finishAPP() {
        val tempTime = System.currentTimeMillis()
        val intervalTime = tempTime - pastTime
        if (!(0 <= intervalTime && APP_FINISH_INTERVAL_TIME >= intervalTime)) {
            pastTime = tempTime
            Toast.makeText(applicationContext, "한번 더 누르시면, 앱이 종료됩니다.", Toast.LENGTH_SHORT).show()
        } else {
            finish() //Close App
        }
    }

    // Setting selectedItemId triggers the item listener, so the same tab gates apply. Indices
    // outside 0 to 3 select home.
    private fun moveBottomTab(type: Int?) {
        if (type == null) {
            return
        }
        when (type) {
            0 -> { // 홈
                findViewById<BottomNavigationView>(R.id.bottom_nav).selectedItemId = R.id.navigation_home
            }
            1 -> { // 게시판
                findViewById<BottomNavigationView>(R.id.bottom_nav).selectedItemId = R.id.navigation_board
            }
            2 -> { // 고지서
                findViewById<BottomNavigationView>(R.id.bottom_nav).selectedItemId = R.id.navigation_bill
            }
            3 -> { // 더보기
                findViewById<BottomNavigationView>(R.id.bottom_nav).selectedItemId = R.id.navigation_more
            }
            else -> { // 그 외에는 홈
                findViewById<BottomNavigationView>(R.id.bottom_nav).selectedItemId = R.id.navigation_home
            }
        }
    }

    private fun setInitNavigator() { // KeepStateNavigator 적용
        val navController = findNavController(R.id.nav_host_fragment)

        val navigator =
                KeepStateNavigator(
                        this@MainActivity,
                        supportFragmentManager.findFragmentById(R.id.nav_host_fragment)!!.childFragmentManager,
                        R.id.nav_host_fragment
                )
        // The navigator is registered before setGraph, so the graph can use it when it is set.
        navController.navigatorProvider.addNavigator(navigator)

        navController.setGraph(R.navigation.nav_graph)

        // setupWithNavController's own listener is overwritten on the next line. The order
        // matters: reversing these two calls would drop the custom gating.
        bottom_nav.setupWithNavController(navController)
        bottom_nav.setOnNavigationItemSelectedListener(mOnNavigationItemSelectedListener)
        // A null tint list shows the icons in their own drawable colors.
        bottom_nav.itemIconTintList = null
    }

    /**
     * Return the fragment currently shown inside the nav host fragment
     * @return current fragment of the nav host fragment
     */
    private fun getCurrentContainerFragment(): Fragment? {
        // The activity's primary navigation fragment is the nav host, and its child's primary
        // fragment is the current destination. The result is null if either level has none.
        return supportFragmentManager
                .primaryNavigationFragment?.childFragmentManager?.primaryNavigationFragment
    }
}

/**
 * POST_CHANGE is the request code that onActivityResult checks before forwarding a result to
 * BoardPostFragment.
 */
const val POST_CHANGE = 98
const val RESULT_POST_WRITE = 100 // 글 작성 결과
const val RESULT_POST_EDIT = 101 // 글 수정 결과
const val RESULT_POST_BLOCK_USER = 102 // 사용자 차단
const val RESULT_POST_UNBLOCK_USER = 103 // 사용자 차단 해제
