/*
 * Covers writing and editing posts through BoardFormActivity. A form is opened from a board
 * screen, from a post's more menu or directly with a board extra. It is filled through its views
 * and its RecyclerView of parts, submitted, and then checked on the server through call or on the
 * screen that started it. The helpers at the top hand a finished activity's result back to its
 * caller, pick entries in popup menus and press submit, while pickDocument from the comment tests
 * answers the file pickers. @Before signs in the resident1 account, and a test that needs another
 * account signs in again first.
 */
package co.zaldaza.android.view.board.common

import android.Manifest
import android.app.Activity
import android.widget.CheckBox
import co.zaldaza.android.model.msg.Notification
import android.app.DatePickerDialog
import android.app.TimePickerDialog
import android.content.DialogInterface
import co.zaldaza.android.model.board.RequestStatus
import co.zaldaza.android.view.board.common.adapter.BoardFormRVAdapter
import org.robolectric.shadows.ShadowDialog
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.TimeZone
import android.content.ClipData
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import co.zaldaza.android.api.APIObject
import co.zaldaza.android.api.APIPage
import co.zaldaza.android.model.board.Board
import co.zaldaza.android.model.board.Post
import co.zaldaza.android.model.board.PostPartType
import co.zaldaza.android.support.firstOf
import co.zaldaza.android.support.call
import org.robolectric.Robolectric
import java.io.File
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import android.view.MenuItem
import android.widget.ListView
import co.zaldaza.android.support.app
import androidx.recyclerview.widget.RecyclerView
import co.zaldaza.android.R
import co.zaldaza.android.support.StandInTest
import co.zaldaza.android.support.await
import co.zaldaza.android.support.follow
import co.zaldaza.android.support.settle
import co.zaldaza.android.support.signIn
import co.zaldaza.android.support.texts
import co.zaldaza.android.support.waitToast
import org.junit.Assert.assertTrue
import co.zaldaza.android.view.RESULT_POST_EDIT
import co.zaldaza.android.view.RESULT_POST_WRITE
import co.zaldaza.android.view.board.BoardPostFragment
import co.zaldaza.android.view.board.clickRow
import co.zaldaza.android.view.board.openFreeBoard
import co.zaldaza.android.view.board.posts
import co.zaldaza.android.view.board.rows
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Hands the result [done] finished with back to [caller], which started it. */
fun returnTo(caller: Activity, done: Activity) {
    // Robolectric does not deliver results by itself: the test waits until [done] has finished,
    // then replays its result code and data into [caller] with done's own intent as the request.
    await { done.isFinishing }
    shadowOf(caller).receiveResult(done.intent, shadowOf(done).resultCode, shadowOf(done).resultIntent)
    // settle runs whatever the caller posted while handling the result.
    settle()
}

/** Picks [item] of the post screen's "more" menu. */
fun BoardDetailActivity.menu(item: Int) {
    // The more button is the first child of the right-side action bar container; settle lets the
    // popup show before it is searched.
    findViewById<ViewGroup>(R.id.actionBarRightuttonContainer).getChildAt(0).performClick()
    settle()
    clickMenuItem(item)
}

/** Clicks the item [id] of the popup menu on screen. */
fun clickMenuItem(id: Int) {
    // The items are read from the first ListView inside the latest popup window, and each adapter
    // entry is a MenuItem.
    val items = firstOf(shadowOf(app).latestPopupWindow.contentView, ListView::class.java)!!
    // first throws NoSuchElementException when no item has [id], so a missing menu entry fails the
    // test here.
    val at = (0 until items.adapter.count).first { (items.adapter.getItem(it) as MenuItem).itemId == id }
    // performItemClick with a null view and id 0 still runs the list's item click listener for
    // position at.
    items.performItemClick(null, at, 0)
    settle()
}

/**
 * Presses the form's submit button, the first child of the right-side container; a test sees the
 * form finish only when it accepted the input.
 */
fun BoardFormActivity.submit() = findViewById<ViewGroup>(R.id.actionBarRightuttonContainer).getChildAt(0).performClick()

@RunWith(RobolectricTestRunner::class)
class BoardFormTest : StandInTest() {
    @Before
    fun start() {
        signIn("01011110001", "resident1")
    }

    @Test
    fun writeAPostFromABoardWithACategoryAndTheListReloads() {
        // openFreeBoard gives the main activity and the board container, whose current fragment
        // hosts the list.
        val (main, container) = openFreeBoard()
        val board = container.currentFragment as BoardPostFragment
        // single() throws unless exactly one child fragment is attached, so the lookup also checks
        // that the board hosts only its list.
        fun list() = (board.childFragmentManager.fragments.single() as BoardMainFragment).posts(10)
        list()
        board.requireView().findViewById<View>(R.id.floatingBtn).performClick()
        val form = follow(main, BoardFormActivity::class.java)
        // A new form on this board preselects the category 일상.
        assertEquals("일상", form.findViewById<TextView>(R.id.category).text)

        form.findViewById<View>(R.id.category).performClick()
        val categories = follow(form, CategoryActivity::class.java)
        clickRow(categories.findViewById(R.id.category_list), "나눔")
        // The picker's result reaches the form only through returnTo, and only then does the form
        // show the chosen category.
        returnTo(form, categories)
        assertEquals("나눔", form.findViewById<TextView>(R.id.category).text)

        form.submit()
        assertFalse(form.isFinishing) // no subject yet
        form.findViewById<EditText>(R.id.subject).setText("우산 주인 찾아요")
        val parts = form.findViewById<RecyclerView>(R.id.boardFormRV)
        parts.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<EditText>(R.id.partText).setText("경비실에 맡겨 두었어요.")
        // a file up to 10 MB is uploaded and becomes a part
        form.findViewById<View>(R.id.fileAddBtn).performClick()
        // 11 × 1024 × 1024 = 11,534,336 bytes, above the 10 MB limit, so the file is refused with
        // a toast and no part is added.
        pickDocument(form, "big.pdf", 11L * 1024 * 1024)
        waitToast("10MB 이하의 파일만 선택해주세요.")
        form.findViewById<View>(R.id.fileAddBtn).performClick()
        // The default size of 64 bytes is within the limit.
        pickDocument(form, "rules.pdf")
        waitToast("게시글에 파일을 첨부했어요.")
        // One text part plus the uploaded file make two items.
        await { parts.adapter!!.itemCount == 2 }
        form.submit()
        // Hands the form's result to the main activity, which hosts the board whose list must
        // reload.
        returnTo(main, form)
        // RESULT_POST_WRITE marks a new post, while the edit test expects RESULT_POST_EDIT.
        assertEquals(RESULT_POST_WRITE, shadowOf(form).resultCode)
        val reloaded = (board.childFragmentManager.fragments.single() as BoardMainFragment).requireView().findViewById<RecyclerView>(R.id.commu_rv)
        // Rows show "[category] subject", so the new post must be the first row's first text, with
        // the category chosen in the picker.
        await { rows(reloaded).firstOrNull()?.firstOrNull() == "[나눔] 우산 주인 찾아요" }
        clickRow(reloaded, "[나눔] 우산 주인 찾아요")
        val post = follow(main, BoardDetailActivity::class.java)
        post.shown("우산 주인 찾아요")
        // The text part comes first, then the file part, shown with its name in double brackets.
        assertEquals("경비실에 맡겨 두었어요.", texts(post.findViewById(R.id.contentLayout))[0])
        assertTrue(texts(post.findViewById(R.id.contentLayout))[1].contains("[[rules.pdf]]"))
    }

    @Test
    fun picturesPickedInTheGalleryAreCompressedUploadedAndPosted() {
        // Fetches board 1 through the API with call and passes it as the form's board extra,
        // skipping the board screens.
        val board = call<APIObject<Board>> { getBoard(1, it) }.result!!.content!!
        val form = Robolectric.buildActivity(BoardFormActivity::class.java, Intent(app, BoardFormActivity::class.java).putExtra("board", board)).setup().get()
        // Permissions are granted before the tap; the next intent started for a result must then
        // be a GET_CONTENT picker.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.CAMERA)
        form.findViewById<View>(R.id.imgAddBtn).performClick()
        settle()
        val pick = shadowOf(form).nextStartedActivityForResult.intent
        assertEquals(Intent.ACTION_GET_CONTENT, pick.action)
        // Each picked image is a 40×30 PNG written to the cache and served under a content URI of
        // the test authority, both by the shadow resolver's stream supplier and by
        // PickedDocuments, registered below.
        val uris = listOf("a.png", "b.png").map { name ->
            File(app.cacheDir, name).outputStream().use { Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
            Uri.parse("content://co.zaldaza.test.docs/$name").also { uri ->
                shadowOf(app.contentResolver).registerInputStreamSupplier(uri) { File(app.cacheDir, name).inputStream() }
            }
        }
        Robolectric.setupContentProvider(PickedDocuments::class.java, "co.zaldaza.test.docs")
        // A pick of several images comes back as ClipData: the first URI makes the clip and the
        // second is added as another item.
        shadowOf(form).receiveResult(pick, Activity.RESULT_OK, Intent().apply {
            clipData = ClipData.newRawUri("", uris[0]).apply { addItem(ClipData.Item(uris[1])) }
        })
        // The toast counts the attached images, 2 here.
        waitToast("2개의 이미지를 첨부했어요")
        form.findViewById<EditText>(R.id.subject).setText("정원 사진")
        val parts = form.findViewById<RecyclerView>(R.id.boardFormRV)
        parts.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<EditText>(R.id.partText).setText("꽃이 피었어요.")
        form.submit()
        await { form.isFinishing }
        // The post is found by searching board 1 for its subject; single() fails unless exactly
        // one post matches.
        val posted = call<APIPage<Post>> { getPosts(1, null, "정원 사진", null, 0, it) }.result!!.content!!.single()
        // The text part stays first and each image becomes an Img part after it.
        assertEquals(listOf(PostPartType.Text, PostPartType.Img, PostPartType.Img), posted.content!!.map { it.type })
    }

    @Test
    fun requestBoardHopeSettleDateAndPartsReordered() {
        val board = call<APIObject<Board>> { getBoard(3, it) }.result!!.content!!
        val form = Robolectric.buildActivity(BoardFormActivity::class.java, Intent(app, BoardFormActivity::class.java).putExtra("board", board)).setup().get()
        // a resident may not pin or push, and a request is never secret
        assertEquals(null, form.findViewById<View>(R.id.postImportantCheckBox))
        assertEquals(null, form.findViewById<View>(R.id.postPushCheckBox))
        assertEquals(View.GONE, form.findViewById<View>(R.id.postSecretCheckBox).visibility)

        // Tapping the date field opens a DatePickerDialog, and confirming it opens a
        // TimePickerDialog; each is taken as the latest shadow dialog.
        form.findViewById<View>(R.id.datetimeEditText).performClick()
        // Three days from now, in the device's default zone.
        val day = Calendar.getInstance().apply { add(Calendar.DATE, 3) }
        (ShadowDialog.getLatestDialog() as DatePickerDialog).apply {
            updateDate(day[Calendar.YEAR], day[Calendar.MONTH], day[Calendar.DAY_OF_MONTH])
            getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        }
        settle()
        (ShadowDialog.getLatestDialog() as TimePickerDialog).apply {
            updateTime(14, 30)
            getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        }
        settle()
        // Expected field text: the picked day as yyyy-MM-dd, a space, then 14:30 from
        // updateTime(14, 30).
        val settle = SimpleDateFormat("yyyy-MM-dd").format(day.time) + " 14:30"
        assertEquals(settle, form.findViewById<EditText>(R.id.datetimeEditText).text.toString())

        form.findViewById<EditText>(R.id.subject).setText("복도 전등 고장")
        val parts = form.findViewById<RecyclerView>(R.id.boardFormRV)
        // Rows are read by adapter position, and findViewHolderForAdapterPosition returns only
        // rows that are laid out.
        fun part(at: Int) = parts.findViewHolderForAdapterPosition(at)!!.itemView
        part(0).findViewById<EditText>(R.id.partText).setText("3층 복도예요.")
        form.findViewById<View>(R.id.fileAddBtn).performClick()
        pickDocument(form, "photo.pdf")
        // settle runs on every poll so that the adapter's change comes through; 2 items means the
        // text part and the file.
        await { settle(); parts.adapter!!.itemCount == 2 }
        // Adds a third part, a text part, at position 2.
        form.findViewById<View>(R.id.textAddBtn).performClick()
        settle()
        part(2).findViewById<EditText>(R.id.partText).setText("빨리 부탁드려요.")
        (parts.adapter as BoardFormRVAdapter).onRowMoved(1, 0)
        settle()
        form.submit()
        await { form.isFinishing }
        val posted = call<APIPage<Post>> { getPosts(3, null, "복도 전등", null, 0, it) }.result!!.content!!.single()
        // Parts are compared as fileName when set, else as data, so the stored order must be
        // photo.pdf followed by the two texts.
        assertEquals(listOf("photo.pdf", "3층 복도예요.", "빨리 부탁드려요."), posted.content!!.map { it.fileName ?: it.data })
        // the form writes the device's time, the answer is read in Seoul's, as on a device there
        assertEquals(settle, SimpleDateFormat("yyyy-MM-dd HH:mm").apply { timeZone = TimeZone.getTimeZone("Asia/Seoul") }.format(posted.hopeSettleDate!!))
        // A new request starts as Requested.
        assertEquals(RequestStatus.Requested, posted.requestStatus)
    }

    @Test
    fun aManagerPinsANoticeAndPushesIt() {
        // Signs in as manager1, replacing the session from @Before.
        signIn("01022220002", "manager1")
        val board = call<APIObject<Board>> { getBoard(2, it) }.result!!.content!!
        val form = Robolectric.buildActivity(BoardFormActivity::class.java, Intent(app, BoardFormActivity::class.java).putExtra("board", board)).setup().get()
        // Unlike the request form above, this form has both checkboxes, and both are ticked.
        form.findViewById<CheckBox>(R.id.postImportantCheckBox).isChecked = true
        form.findViewById<CheckBox>(R.id.postPushCheckBox).isChecked = true
        form.findViewById<EditText>(R.id.subject).setText("단수 안내")
        form.findViewById<RecyclerView>(R.id.boardFormRV).findViewHolderForAdapterPosition(0)!!.itemView.findViewById<EditText>(R.id.partText).setText("내일 오전 단수됩니다.")
        form.submit()
        await { form.isFinishing }
        // The first post on board 2's first page must be this one, with top set by the pin
        // checkbox.
        val notice = call<APIPage<Post>> { getPosts(2, null, null, null, 0, it) }.result!!.content!!.first()
        assertEquals("단수 안내", notice.subject)
        assertTrue(notice.top)
        signIn("01011110001", "resident1")
        // Pushing the post gives the resident a notification whose text is the subject, read as
        // the first entry of page 0.
        assertEquals("단수 안내", call<APIPage<Notification>> { getNotification(0, it) }.result!!.content!!.first().text)
    }

    @Test
    fun editOwnPostAndTheDetailShowsIt() {
        // Post 3 is opened directly, and its more menu offers edit to this account.
        val post = openPost(3)
        post.shown("놀이터 벤치 새로 칠했네요")
        post.menu(R.id.menu_edit)
        val form = follow(post, BoardFormActivity::class.java)
        val subject = form.findViewById<EditText>(R.id.subject)
        assertEquals("놀이터 벤치 새로 칠했네요", subject.text.toString())
        subject.setText("놀이터 벤치 색이 예뻐요")
        form.submit()
        // Returns the edit form's result to the detail screen, which then shows the new subject.
        returnTo(post, form)
        assertEquals(RESULT_POST_EDIT, shadowOf(form).resultCode)
        post.shown("놀이터 벤치 색이 예뻐요")
        // The body was not touched, so its first text part is unchanged.
        assertEquals("깔끔해졌어요.", (post.findViewById<ViewGroup>(R.id.contentLayout).getChildAt(0) as TextView).text.toString())
    }
}
