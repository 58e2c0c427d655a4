/*
 * Shows a paged list of notifications with pull-to-refresh, fetches further pages when the list is
 * scrolled to its bottom, and offers a "read all" button in the action bar. The unread count is
 * kept in notificationCount, which starts from the user stored in preferences. Its setter keeps
 * the button's enabled state and colour in step with the count and writes the updated user back.
 * onCreate must call setUp before the first loadData, because loadData reads the adapter that
 * setUp creates. Each page request sets isLoading until its callback clears it, and readAll resets
 * the count to zero and reloads from page 0.
 */
package co.zaldaza.android.view.notification

import android.content.Intent
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import co.zaldaza.android.R
import co.zaldaza.android.api.APIManager
import co.zaldaza.android.api.mapper
import co.zaldaza.android.lib.AnalyticsManager
import co.zaldaza.android.lib.AnalyticsWebInterface
import co.zaldaza.android.lib.AppPref
import co.zaldaza.android.lib.LoadingView
import co.zaldaza.android.lib.PrefKeys
import co.zaldaza.android.lib.extensions.addBackButton
import co.zaldaza.android.lib.extensions.addButtonToActionBar
import co.zaldaza.android.lib.extensions.createActionBarBtn
import co.zaldaza.android.lib.extensions.setOnThrottleClickListner
import co.zaldaza.android.model.user.User
import co.zaldaza.android.view.SplashActivity
import co.zaldaza.android.view.home.HomeFragement

import com.fasterxml.jackson.core.type.TypeReference
import com.google.android.material.button.MaterialButton

class NotificationActivity : AppCompatActivity() {
    private lateinit var adapter : NotificationRVAdapter
    private val loadingView :LoadingView by lazy{ LoadingView(this) }
    // A page is being asked for: the list's end asks for the next one only after its answer.
    private var isLoading = false
    private val api :APIManager by lazy{ APIManager(this) }
    private val pref :AppPref by lazy{ AppPref(this) }
    var readAllBtn :MaterialButton? = null
    // A null count is ignored; otherwise the button state and the stored user are updated.
    var notificationCount :Int? = 0
        set(value) {
            value?.let { count->
                readAllBtn?.isEnabled = count > 0
                readAllBtn?.setTextColor(ContextCompat.getColor(this, if(count > 0) R.color.colorPrimary else R.color.textDarkGray))
                user?.notificationCount = count
                user?.let { pref.putObj(PrefKeys.me, it) }
                field = value
            }
        }
    var user : User? = null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_notification)
        // When this activity is the only one in its task, SplashActivity is started before
        // finishing, so the task is not left empty.
        addBackButton {
            if(isTaskRoot) startActivity(Intent(this, SplashActivity::class.java))
            finish()
        }
        // createActionBarBtn may return null; readAllBtn then stays null and the setter's button
        // updates do nothing.
        readAllBtn = createActionBarBtn(context = this, text = "모두 읽음", textColor = ContextCompat.getColor(this, R.color.colorPrimary))?.apply {
            setOnThrottleClickListner {
                AnalyticsWebInterface(it.context).logEvent(
                    "select_content", mapOf(
                        "content_type" to "NotificationLog",
                        "item_id" to "All",
                        "item_name" to "모두읽음"
                    ))
                readAll()
            }
            gravity = Gravity.RIGHT
        }
        addButtonToActionBar(readAllBtn)
        // The stored user is parsed from JSON with the shared mapper, and any parse failure yields
        // null. A null user gives a null count, which the setter ignores, so the count keeps its
        // initial 0.
        user = pref.getString(PrefKeys.me, null)?.let{
            try{
                mapper.readValue(it, object : TypeReference<User>(){})
            }catch(e :java.lang.Exception){
                null
            }
        }
        // This goes through the setter, not the field, so the button state matches the stored
        // count. It must run after readAllBtn and user are set.
        notificationCount = user?.notificationCount
        findViewById<TextView>(R.id.actionBarTitle).text = "알림함"
        setUp()
        loadData(true)
        findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout)
            .setOnRefreshListener {
                loadData(true)
            }
    }
    override fun onResume() {
        super.onResume()
        AnalyticsManager(this).screenView("NotificationLogList", "NotificationActivity")
    }
    private fun setUp(){
        adapter = NotificationRVAdapter(this).apply {
            // The adapter's value is added to the current count; for example, a count of 5 and a
            // value of -1 give 4. The setter then stores the result and updates the button and
            // user.
            delegate = { count ->
                notificationCount = notificationCount?.plus(count)
            }
        }
        findViewById<RecyclerView>(R.id.notiListView).apply {
            adapter = this@NotificationActivity.adapter
            layoutManager = LinearLayoutManager(this@NotificationActivity)
            addOnScrollListener(object : RecyclerView.OnScrollListener(){
                override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                    // The divider is hidden for scroll events with no vertical movement and shown
                    // for any other.
                    this@NotificationActivity.findViewById<TextView>(R.id.actionBarDivider).alpha = if(dy==0)0f else 1f
                }

                override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                    super.onScrollStateChanged(recyclerView, newState)
                    // canScrollVertically(1) being false means the list cannot move further down.
                    // The next page is requested only if the current page is not the last and no
                    // request is in flight.
                    if(!this@NotificationActivity.findViewById<RecyclerView>(R.id.notiListView).canScrollVertically(1)){
                        if(!this@NotificationActivity.adapter.page.isLast && !isLoading){
                            this@NotificationActivity.loadData(false)
                        }
                    }
                }
            })
        }
    }
    private fun loadData(init :Boolean){
        // A full reload starts at page 0; otherwise the adapter's next page is fetched, and init
        // is passed on to addItems.
        val page = if(init) 0 else adapter.page.nextPage
        isLoading = true
        loadingView.start()
        api.getNotification(page){
            // The loading state is cleared before the result is checked, so a failed request still
            // lets the end-of-list listener try again.
            isLoading = false
            loadingView.stop()
            findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout).isRefreshing = false
            if(it.isSuccess){
                it.result.let { page ->
                    adapter.page.addItems(page, init)
                    adapter.notifyDataSetChanged()
                    // The empty view is shown only when the server reports zero total elements; a
                    // null page or pagination hides it.
                    findViewById<LinearLayout>(R.id.emptyView).visibility = if(page?.pagination?.totalElements == 0) View.VISIBLE else View.GONE
                }
            }else{
                api.basicErrorHandling(this, it)
            }
        }
    }
    private fun readAll(){
        api.markAsAllReadNotification {
            if(it.isSuccess){
                // The setter disables the read-all button and saves the user with a count of 0.
                // The list is then reloaded from page 0.
                notificationCount = 0
                Toast.makeText(this, "모두 읽음 처리 되었습니다.", Toast.LENGTH_SHORT).show()
                HomeFragement.shouldReload = true
                loadData(true)
            }else{
                api.basicErrorHandling(this, it)
            }
        }
    }
}
