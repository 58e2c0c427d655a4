package co.zaldaza.android.__temp.activities

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import co.zaldaza.android.R
import co.zaldaza.android.__temp.adapters.MessageRVAdapter
import co.zaldaza.android.api.APIManager
import co.zaldaza.android.lib.LoadingView
import co.zaldaza.android.lib.extensions.addBackButton
import co.zaldaza.android.view.SplashActivity

/**
 * Message inbox with paging and pull-to-refresh; a row opens MessageDetailActivity.
 */
class MessageActivity : AppCompatActivity() {
    private val adapter by lazy { MessageRVAdapter(this) }
    private val loadingView by lazy { LoadingView(this) }
    // A page is being asked for: the list's end asks for the next one only after its answer.
    private var isLoading = false
    private val api by lazy { APIManager(this) }
    private val listView get() = findViewById<RecyclerView>(R.id.notiListView)
    private val swipeRefreshLayout get() = findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_message)
        addBackButton {
            // Opened from a push as the task root, going back goes through the splash screen.
            if (isTaskRoot) startActivity(Intent(this, SplashActivity::class.java))
            finish()
        }
        findViewById<TextView>(R.id.actionBarTitle).text = "쪽지함"
        findViewById<TextView>(R.id.emptyTextView).text = "쪽지가 없습니다."
        listView.adapter = adapter
        listView.layoutManager = LinearLayoutManager(this)
        listView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                // At the bottom the next page is loaded, until the last one.
                if (!recyclerView.canScrollVertically(1) && !adapter.page.isLast && !isLoading) loadData(false)
            }
        })
        swipeRefreshLayout.setOnRefreshListener { loadData(true) }
        loadData(true)
    }

    private fun loadData(init: Boolean) {
        isLoading = true
        loadingView.start()
        // A refresh asks for page 0 and passes init on to addItems. Any other load asks for the
        // page after the last one loaded.
        api.getMessage(if (init) 0 else adapter.page.nextPage) {
            // This is cleared on failure as well, so reaching the end again asks for the page
            // again.
            isLoading = false
            loadingView.stop()
            swipeRefreshLayout.isRefreshing = false
            if (it.isSuccess) {
                adapter.page.addItems(it.result, init)
                adapter.notifyDataSetChanged()
                // The empty view changes only after a successful load. A failed load leaves the
                // list and the empty view as they were.
                findViewById<View>(R.id.emptyView).visibility = if (adapter.page.count == 0) View.VISIBLE else View.GONE
            } else {
                api.basicErrorHandling(this, it)
            }
        }
    }
}
