/*
 * Builds a single scrolling list of up to five hot posts for a period, a blank divider row, and
 * the board list, with a Popular board inserted after the Free board. loadData runs the hot-post
 * and board requests in parallel as Observables and joins them with zip. Only when both succeed
 * does it create the adapter, connect its callbacks and handle any pending deep link. After that,
 * loadOnlyHotPosts swaps only the post rows when the user picks another period. A back-press
 * callback finishes the activity when two presses come within three seconds.
 */
package co.zaldaza.android.view.board

import android.annotation.SuppressLint
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.activity.OnBackPressedCallback
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import androidx.navigation.fragment.findNavController
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import co.zaldaza.android.R
import co.zaldaza.android.api.APIList
import co.zaldaza.android.api.APIManager
import co.zaldaza.android.api.APIResponse
import co.zaldaza.android.api.mapper
import co.zaldaza.android.error.APIException
import co.zaldaza.android.lib.AnalyticsManager
import co.zaldaza.android.lib.AnalyticsWebInterface
import co.zaldaza.android.lib.AppPref
import co.zaldaza.android.lib.LoadingView
import co.zaldaza.android.lib.PrefKeys
import co.zaldaza.android.lib.extensions.isNotSafe
import co.zaldaza.android.lib.extensions.setStatusBarColor
import co.zaldaza.android.model.ObjectType
import co.zaldaza.android.model.board.Board
import co.zaldaza.android.model.board.BoardType
import co.zaldaza.android.model.board.Post
import co.zaldaza.android.model.etc.HotPostPeriod
import co.zaldaza.android.model.user.User
import co.zaldaza.android.util.DeepLinkUtil
import com.fasterxml.jackson.core.type.TypeReference
import io.reactivex.Observable
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.functions.BiFunction
import io.reactivex.rxkotlin.addTo
import mu.KotlinLogging

@SuppressLint("CheckResult")
class BoardListFragment : Fragment() {

    /**
     * Holds the loadData subscription through addTo.
     */
    private val mDisposables by lazy {
        CompositeDisposable()
    }

    private val log = KotlinLogging.logger {}

    /**
     * Started in loadData, and stopped on error, on completion, in onStop and in onDestroy.
     */
    private val loadingView by lazy {
        LoadingView(activity)
    }

    private val api by lazy {
        APIManager(requireContext())
    }

    private val pref by lazy {
        AppPref(requireContext())
    }

    /**
     * Assigned only in loadData's success handler. loadOnlyHotPosts is reached through the
     * adapter's onClickHotPostPeriod, so the adapter exists by the time it runs.
     */
    private lateinit var adapter: BoardListAdapter

    /**
     * Time of the last back press that showed the exit toast. It starts at 0, so the first press
     * always gives a large gap and only shows the toast.
     */
    var pastTime: Long = 0
    val APP_FINISH_INTERVAL_TIME = 3000L

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        /**
         * [Fragment 에서 뒤로가기 두번 눌러서 앱 종료시키기]
         */
        requireActivity().onBackPressedDispatcher.addCallback(this, object: OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                val curTime = System.currentTimeMillis()
                val gapTime = curTime - pastTime

                // Example: a toast shown at 8500 and a press at 10000 give a gap of 1500, which
                // finishes the activity. A gap of 4000 resets pastTime and shows the toast again.
                // A negative gap, from the clock moving back, is treated as a first press.
                if (0 <= gapTime && APP_FINISH_INTERVAL_TIME >= gapTime) {
                    requireActivity().finish()
                } else {
                    pastTime = curTime
                    Toast.makeText(requireContext(), "한번 더 누르시면, 앱이 종료됩니다.", Toast.LENGTH_SHORT).show()
                }
            }
        })
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_board_list, container, false)
    }

    override fun onResume() {
        super.onResume()

        setStatusBarColor(R.color.colorWhite)
        AnalyticsManager(requireActivity()).screenView("BoardList", "BoardListFragment")
    }

    override fun onStop() {
        super.onStop()

        // Stopping here and again in onDestroy means the loading view never outlives the visible
        // screen.
        loadingView.stop()
    }

    override fun onDestroy() {
        super.onDestroy()

        loadingView.stop()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Every new view starts with the Daily period.
        loadData(HotPostPeriod.Daily)
    }

    /**
     * Replaces only rows of type Post and keeps the divider and board rows. A failed response or
     * null content leaves the list unchanged and shows nothing.
     */
    fun loadOnlyHotPosts(hotPostPeriod: HotPostPeriod) {
        api.getHotPosts(5, hotPostPeriod) { response ->
            if (!response.isSuccess) return@getHotPosts
            val list = response.result?.content ?: return@getHotPosts

            // removeIf needs API 24. Older devices use Kotlin's predicate removeAll for the same
            // result.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                adapter.list.removeIf{ dto -> dto.type == ObjectType.Post }
            } else {
                adapter.list.removeAll { it.type == ObjectType.Post }
            }

            // Inserting at positions 0..n-1 puts the new posts back at the top, above the divider.
            // For example, three posts land at indices 0, 1 and 2.
            list.forEachIndexed{ index, post ->
                adapter.list.add(index, BoardListAdapterDTO(post, null, ObjectType.Post))
            }

            adapter.notifyDataSetChanged()
        }
    }

    private fun loadData(hotPostPeriod: HotPostPeriod) {
        loadingView.start()
        // zip emits once, after both requests have emitted. If either request fails, only the
        // error handler runs.
        getHotPosts(hotPostPeriod)
                .zipWith(getBoards(), BiFunction{ t1: APIResponse<APIList<Post>>, t2: APIResponse<APIList<Board>> ->
                    val list = arrayListOf<BoardListAdapterDTO>()
                    t1.result?.content?.let {
                        list.addAll(it.map{ post ->
                            BoardListAdapterDTO(post, null, ObjectType.Post)
                        })
                    }
                    // The divider is added only when at least one hot post came back.
                    if ((t1.result?.content?.size ?: 0) > 0) {
                        // 이 아이템은, 섹션을 나누기 위한 공백 아이템이다.
                        list.add(BoardListAdapterDTO(null, null, ObjectType.SectionDivider))
                    }
                    t2.result?.content?.let {
                        list.addAll(addPopularBoard(it).map{ board ->
                            BoardListAdapterDTO(null, board, ObjectType.Board)
                        })
                    }

                    // Pairs the rows with the raw board list, which has no Popular board, for the
                    // deep-link lookup by id.
                    Pair(list, t2.result?.content)
                }).subscribe({ data ->
                    if (isNotSafe()) return@subscribe

                    val list = data.first
                    val boards = data.second

                    // The user is read from preferences as stored JSON. A missing or unreadable
                    // value gives a null user.
                    val user = pref.getString(PrefKeys.me, null)?.let{
                        try {
                            mapper.readValue(it, object: TypeReference<User>() {})
                        } catch (e: Exception) {
                            null
                        }
                    }

                    adapter = BoardListAdapter(list, requireActivity(), user)
                    adapter.delegate = { board ->
                        moveBoard(board)
                    }

                    adapter.onClickHotPostPeriod = { period ->
                        loadOnlyHotPosts(period)
                    }

                    requireView().findViewById<RecyclerView>(R.id.board_list2).let {
                        it.adapter = adapter
                    }

                    requireView().findViewById<RecyclerView>(R.id.board_list2).let {
                        it.layoutManager = LinearLayoutManager(context)
                    }

                    /**
                     * [push알림등 딥링크에 의해 접속한 화면에 대한 처리]
                     */
                    if (DeepLinkUtil.shouldReplaceBoardPostFragment) {
                        // Clearing the flag before navigating keeps a later load from repeating
                        // this navigation.
                        DeepLinkUtil.shouldReplaceBoardPostFragment = false

                        // If no board matches the id, moveBoard(null) shows the access toast.
                        val board = boards?.firstOrNull {
                            it.id == DeepLinkUtil.boardId
                        }

                        moveBoard(board)
                    }

                    // The Popular board exists only in the adapter list, added by
                    // addPopularBoard, so it is looked up there by type rather than in boards.
                    if (DeepLinkUtil.boardType == BoardType.Popular) {
                        val popularRow = list.firstOrNull{
                            it.board?.type == BoardType.Popular.name
                        }

                        moveBoard(popularRow?.board)
                    }
                }, { error ->
                    if (isNotSafe()) return@subscribe

                    // The spinner stops for any error, but only APIException errors get the shared
                    // error handling.
                    loadingView.stop()


                    if (error !is APIException) return@subscribe

                    api.basicErrorHandling(requireContext(), error)
                }, {
                    if (isNotSafe()) return@subscribe

                    // zip completes once both requests have completed, so on success the spinner
                    // stops here and not in onNext.
                    loadingView.stop()
                })
                .addTo(mDisposables)
    }

    /**
     * A null board shows a toast and does not navigate. Otherwise it logs a select_content event
     * whose content_type is the board type plus "Post" (for example "FreePost"), then opens the
     * board screen with the board under the "board" key.
     */
    fun moveBoard(board: Board?) {
        if (board == null) {
            Toast.makeText(context, "해당 게시판에 접근할 수 없습니다.", Toast.LENGTH_SHORT).show()
            return
        }

        AnalyticsWebInterface(requireContext()).logEvent("select_content",
            mapOf(
                "content_type" to board.type + "Post",
                "item_id" to "List",
                "from" to "BoardList"
            )
        )

        findNavController().navigate(R.id.action_boardList_to_board, bundleOf(
                "board" to board
        ))
    }

    private fun getHotPosts(hotPostPeriod: HotPostPeriod): Observable<APIResponse<APIList<Post>>> {
        // Wraps the callback API. It emits one response and completes, or signals the response's
        // apiException as an error.
        return Observable.create { observer ->

            api.getHotPosts(5, hotPostPeriod) {
                if (!it.isSuccess) {
                    observer.onError(it.apiException)
                    return@getHotPosts
                }

                observer.onNext(it)
                observer.onComplete()
            }
        }
    }

    /**
     * Same wrapping as getHotPosts, for the board list.
     */
    private fun getBoards(): Observable<APIResponse<APIList<Board>>> {
        return Observable.create { observer ->

            api.getBoards {
                if (!it.isSuccess) {
                    observer.onError(it.apiException)
                    return@getBoards
                }

                observer.onNext(it)
                observer.onComplete()
            }
        }
    }

    /**
     * Copies the list and inserts a Popular board right after the first Free board. For example,
     * Notice, Free, Market becomes Notice, Free, Popular, Market. With no Free board the copy is
     * returned unchanged.
     */
    private fun addPopularBoard(boardList: List<Board>): List<Board> {
        val list = arrayListOf<Board>()
        list.addAll(boardList)

        val index = boardList.indexOfFirst{ it.type == BoardType.Free.name }

        if (index != -1) {
            val popular = Board(BoardType.Popular.name, "인기 입주민 게시판", "입주민 게시판의 인기글만 모아서 보세요.")
            list.add(index + 1, popular)
        }

        return list
    }

}
