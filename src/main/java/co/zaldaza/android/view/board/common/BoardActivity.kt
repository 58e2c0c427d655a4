/*
 * Shows one board screen. onCreate reads boardId and calls loadData, which either builds a local
 * Popular board or fetches one through APIManager. bindBoard then stores the board, sets the
 * action bar title and swaps in a new BoardMainFragment that carries the board as a serializable
 * argument. The screen-view event is sent from onResume once the board is known; otherwise the
 * shouldSendScreenViewEvent flag hands it to bindBoard. A POST_CHANGE result reloads everything,
 * and other results go to the current fragment.
 */
package co.zaldaza.android.view.board.common

import android.content.Intent
import android.os.Bundle
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import co.zaldaza.android.R
import co.zaldaza.android.api.APIManager
import co.zaldaza.android.lib.AnalyticsManager
import co.zaldaza.android.lib.extensions.addBackButton
import co.zaldaza.android.model.board.Board
import co.zaldaza.android.model.board.BoardType
import co.zaldaza.android.view.POST_CHANGE

class BoardActivity: AppCompatActivity() {

    private val api: APIManager by lazy { APIManager(this) }

    var board: Board? = null
    var boardId: Int = 1
    var boardFragment: BoardMainFragment? = null
    private var shouldSendScreenViewEvent: Boolean = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_board)

        // A missing extra gives -1, which loadData takes to mean the local popular-posts board
        // rather than a server id.
        boardId = intent.getIntExtra("boardId", -1)

        addBackButton {
            finish()
        }

        loadData()
    }

    override fun onResume() {
        super.onResume()

        val boardType = board?.type
        if (boardType == null) {
            // `loadData` 함수가 paused 상태에서 완료되면 onResume에서 screenView 메서드가 동작하는 경우가 있음.
            // 해당 변수가 true인 경우에만 paused -> resumed 된 경우에 screenView 메서드 호출하도록 함.
            shouldSendScreenViewEvent = true
            return
        }
        // The event name is the type plus "Board", so a Popular board logs "PopularBoard".
        AnalyticsManager(applicationContext).screenView("${boardType}Board", "BoardActivity")
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Only the 98/98 request and result pair triggers a reload; any other result goes to the
        // list, which started the post screen through this activity.
        if (requestCode == POST_CHANGE && resultCode == POST_CHANGE) {
            loadData()
        } else {
            boardFragment?.onActivityResult(requestCode, resultCode, data)
        }
    }

    private fun loadData() {
        if (boardId == -1) {
            // 인기 입주민 게시판을 위한 가짜 데이터 생성
            val board = Board(
                BoardType.Popular.name, "인기 입주민 게시판",
                "입주민 게시판의 인기글만 모아서 보세요."
            )
            this.board = board
            bindBoard(board)
            return
        }

        api.getBoard(boardId) { response ->
            if (response.isSuccess) {
                val board = response.result?.content
                // A success with no content binds nothing, so board and boardFragment stay as they
                // were.
                board?.let { bindBoard(it) }
            } else {
                api.basicErrorHandling(this@BoardActivity, response)
            }
        }
    }

    private fun bindBoard(board: Board) {
        this.board = board

        if (shouldSendScreenViewEvent) {
            shouldSendScreenViewEvent = false
            AnalyticsManager(applicationContext).screenView("${board.type}Board", "BoardActivity")
        }

        val title = findViewById<TextView>(R.id.actionBarTitle)
        title.text = board.name ?: ""

        // Every bind builds a new fragment, so a reload drops the old list and replaces the
        // reference that results are forwarded to.
        val fragment = BoardMainFragment()
        val bundle = Bundle()
        bundle.putSerializable("board", board)
        fragment.arguments = bundle
        this.boardFragment = fragment

        // The API callback can arrive after the activity has stopped or been destroyed. The
        // destroyed check skips the transaction in that case, and the state-loss commit still runs
        // it at once after state is saved.
        if (!supportFragmentManager.isDestroyed) {
            supportFragmentManager.beginTransaction()
                .replace(R.id.fragment_container, fragment)
                .commitNowAllowingStateLoss()
        }
    }

}
