/*
 * Hosts a BoardMainFragment in search mode for the board passed as the "board" extra and feeds it
 * the text typed into searchField. Pressing Enter hides the keyboard, sets the fragment's query
 * and logs a Firebase search event with the board type and the search term. Both the key listener
 * and onActivityResult rely on the fragment that onCreate creates and commits.
 */
package co.zaldaza.android.view.board.common

import android.content.Intent
import android.os.Bundle
import android.view.KeyEvent

import androidx.appcompat.app.AppCompatActivity

import co.zaldaza.android.R
import co.zaldaza.android.lib.AnalyticsWebInterface
import co.zaldaza.android.lib.extensions.hideKeyboard
import co.zaldaza.android.model.board.Board

import com.google.firebase.analytics.FirebaseAnalytics

import kotlinx.android.synthetic.main.activity_search.*

class SearchActivity : AppCompatActivity() {

    private var board: Board? = null
    lateinit var boardFragment: BoardMainFragment

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_search)

        val boardObject = intent.getSerializableExtra("board")

        // The cast throws if the extra is missing or is not a Board. The fragment receives the
        // uncast boardObject.
        board = intent.getSerializableExtra("board") as Board

        boardFragment = BoardMainFragment()

        val bundle = Bundle()
        bundle.putSerializable("board", boardObject)
        bundle.putBoolean("searchMode",true)

        boardFragment.arguments = bundle
        
        // commitNow attaches the fragment synchronously, so it exists before the key listener can
        // set its query.
        supportFragmentManager.beginTransaction()
                .replace(R.id.fragment_container, boardFragment)
                .commitNow()

        val activity = this

        searchField.setOnKeyListener { v, keyCode, event ->
            var result = false
            // Only an Enter key-down is consumed by returning true; every other key event returns
            // false, so normal typing goes through.
            if (event.action == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_ENTER) {
                activity.hideKeyboard()
                boardFragment.query = searchField.text.toString()

                // The content type joins the board type with "Post", so a board type of notice is
                // logged as noticePost.
                AnalyticsWebInterface(activity).logEvent("search", mapOf(
                        Pair(FirebaseAnalytics.Param.CONTENT_TYPE, "${board?.type}Post"),
                        Pair(FirebaseAnalytics.Param.SEARCH_TERM, searchField.text.toString())
                ))

                result = true
            }
            result
        }

        closeBtn.setOnClickListener {
            finish()
        }
    }

    // The list started the post screen through this activity, so its result is handed on.
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        boardFragment.onActivityResult(requestCode, resultCode, data)
    }
}
