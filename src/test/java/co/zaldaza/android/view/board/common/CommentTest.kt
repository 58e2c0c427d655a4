/*
 * Exercises a post's comment list on BoardDetailActivity: paging with a footer row, both sort
 * orders, writing, replying, editing, deleting, and attaching files or photos. Helpers scroll the
 * RecyclerView to each position before reading it, treat the last adapter item as the footer, and
 * open a row's popup menu. PickedDocuments serves files from the cache under a fixed content
 * authority. pickDocument creates such a file and answers the activity's open-document request
 * with it, and the form tests reuse both. Every test signs in with the resident1 account in
 * @Before.
 */
package co.zaldaza.android.view.board.common

import android.Manifest
import android.app.Activity
import android.app.DownloadManager
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.database.MatrixCursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.OpenableColumns
import android.graphics.Bitmap
import android.view.View
import co.zaldaza.android.support.follow
import org.junit.Assert.assertTrue
import co.zaldaza.android.support.app
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.io.RandomAccessFile
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import co.zaldaza.android.R
import co.zaldaza.android.support.StandInTest
import co.zaldaza.android.support.await
import co.zaldaza.android.support.latestDialog
import co.zaldaza.android.support.rebound
import co.zaldaza.android.support.settle
import co.zaldaza.android.support.showsPhoto
import co.zaldaza.android.support.signIn
import co.zaldaza.android.support.waitToast
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The comment rows of a post screen, the footer left out. */
fun BoardDetailActivity.commentRow(at: Int): View {
    val list = findViewById<RecyclerView>(R.id.commentListView)
    // Scrolling first makes the RecyclerView bind that position, since
    // findViewHolderForAdapterPosition returns only laid-out rows and the !! fails otherwise.
    list.scrollToPosition(at)
    settle()
    return list.findViewHolderForAdapterPosition(at)!!.itemView
}

/** The comments' texts; a list that changes while it is read gives "null" for rows gone meanwhile. */
fun BoardDetailActivity.comments(): List<String> = findViewById<RecyclerView>(R.id.commentListView).let { list ->
    (0 until list.adapter!!.itemCount - 1).map {
        list.scrollToPosition(it)
        settle()
        list.findViewHolderForAdapterPosition(it)?.itemView?.findViewById<TextView>(R.id.text)?.text.toString()
    }
}

/**
 * Waits until the adapter holds count comments plus the footer, so awaitComments(10) waits for 11
 * items; settle on every poll lets posted loads reach the adapter.
 */
fun BoardDetailActivity.awaitComments(count: Int) = await { settle(); findViewById<RecyclerView>(R.id.commentListView).adapter!!.itemCount == count + 1 }

/** Opens the "more" menu of comment [at] and picks [item]. */
fun BoardDetailActivity.commentMenu(at: Int, item: Int) {
    // Each row has its own more button, and clickMenuItem then searches the popup it opens.
    commentRow(at).findViewById<View>(R.id.commentMoreBtn).performClick()
    settle()
    clickMenuItem(item)
}

/** Documents the system picker hands out: content://co.zaldaza.test.docs/<name>, files in the cache. */
class PickedDocuments : ContentProvider() {
    /**
     * The last path segment names a file in the app's cache dir, so each URI maps to one cached
     * file.
     */
    private fun file(uri: Uri) = File(context!!.cacheDir, uri.lastPathSegment!!)
    override fun onCreate() = true
    /**
     * Answers with one row over the requested columns, or over DISPLAY_NAME and SIZE when none are
     * given; SIZE holds the file length and every other column the file name.
     */
    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, args: Array<out String>?, sort: String?) =
        (projection ?: arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE)).let { columns ->
            MatrixCursor(columns).apply { addRow(columns.map { if (it == OpenableColumns.SIZE) file(uri).length() else file(uri).name }) }
        }
    /**
     * The file opens read-only whatever mode is asked for.
     */
    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor = ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.MODE_READ_ONLY)
    /**
     * Every document reports the generic binary type.
     */
    override fun getType(uri: Uri) = "application/octet-stream"
    /**
     * Writes are not supported: insert returns no URI, and delete and update change 0 rows.
     */
    override fun insert(uri: Uri, values: ContentValues?) = null
    override fun delete(uri: Uri, selection: String?, args: Array<out String>?) = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<out String>?) = 0
}

/** Answers the document picker [from] opened last with a file of [size] bytes named [name]. */
fun pickDocument(from: Activity, name: String, size: Long = 64) {
    // Registers the provider on every call, so a test needs no setup of its own.
    Robolectric.setupContentProvider(PickedDocuments::class.java, "co.zaldaza.test.docs")
    // setLength makes the file exactly [size] bytes, for example 11 MB for the size-limit check,
    // without writing content.
    RandomAccessFile(File(app.cacheDir, name), "rw").use { it.setLength(size) }
    val request = shadowOf(from).nextStartedActivityForResult.intent
    // Fails unless the last request for a result was an ACTION_OPEN_DOCUMENT picker, so the caller
    // must have tapped an attach control first.
    assertEquals(Intent.ACTION_OPEN_DOCUMENT, request.action)
    val uri = Uri.parse("content://co.zaldaza.test.docs/$name")
    // Streams opened through the shadow resolver also read the cached file, alongside the
    // provider's openFile.
    shadowOf(app.contentResolver).registerInputStreamSupplier(uri) { File(app.cacheDir, name).inputStream() }
    // Delivers RESULT_OK with the URI as data, as a single pick would; settle then runs the
    // screen's handling.
    shadowOf(from).receiveResult(request, Activity.RESULT_OK, Intent().setData(uri))
    settle()
}

@RunWith(RobolectricTestRunner::class)
class CommentTest : StandInTest() {
    @Before
    fun start() {
        signIn("01011110001", "resident1")
    }

    /**
     * Fills the comment box and presses send; the same pair writes new comments, replies and
     * edits, depending on the mode the screen is in.
     */
    private fun BoardDetailActivity.send(text: String) {
        findViewById<EditText>(R.id.edit).setText(text)
        findViewById<View>(R.id.postBtn).performClick()
    }

    @Test
    fun rowsShowTheirOwnWriterAndAFileWithoutAName() {
        val post = openPost(2)
        // Post 2 shows its first page of 10 comments before anything is checked.
        post.awaitComments(10)
        @Suppress("UNCHECKED_CAST")
        val adapter = post.findViewById<RecyclerView>(R.id.commentListView).adapter as RecyclerView.Adapter<RecyclerView.ViewHolder>
        // the first writer has a picture, the second none: a row reused for the second shows none
        val row = rebound(adapter, 0, 1) { showsPhoto(it.findViewById(R.id.writerImage)) }
        assertFalse(showsPhoto(row.findViewById(R.id.writerImage)))

        // A comment with a file URL but no file name is inserted straight into the server's
        // comments table for post 1.
        server.insert("comments", mapOf("id" to 30, "postId" to 1, "authId" to 401, "createdDate" to System.currentTimeMillis(), "status" to "Active",
            "text" to "파일 올려요", "imageFile" to false, "fileURL" to "${server.baseUrl}/files/guide.pdf"))
        val other = openPost(1)
        // Its text showing up in post 1's list proves that such a row still binds.
        await { settle(); "파일 올려요" in other.comments() }
    }

    @Test
    fun bothOrdersMorePagingWriteReplyEditDelete() {
        val post = openPost(2)
        post.awaitComments(10)
        // The default order puts this comment first, and row 4 is a deleted comment shown with its
        // placeholder text.
        assertEquals("110 사이즈 받고 싶어요.", post.comments()[0])
        assertEquals("삭제된 댓글입니다.", post.comments()[4])
        // "more" brings the eleventh
        post.commentRow(10).findViewById<View>(R.id.tv_item_footer_title).performClick()
        post.awaitComments(11)
        assertEquals("나눔 완료되면 글에 표시해 주세요.", post.comments()[10])

        // descBtn reverses the order and reloads the first page, so the former eleventh comment
        // comes first.
        post.findViewById<View>(R.id.descBtn).performClick()
        post.awaitComments(10)
        assertEquals("나눔 완료되면 글에 표시해 주세요.", post.comments()[0])
        post.commentRow(10).findViewById<View>(R.id.tv_item_footer_title).performClick()
        post.awaitComments(11)
        assertEquals("110 사이즈 받고 싶어요.", post.comments()[10])

        // a new comment goes on top, a reply under its comment
        post.send("저도 받고 싶어요")
        // 12 = the 11 loaded comments plus the new one.
        post.awaitComments(12)
        assertEquals("저도 받고 싶어요", post.comments()[0])
        // Row 1 is the comment being answered, and its reply lands at index 2, right after it.
        post.commentRow(1).findViewById<View>(R.id.writeReplyBtn).performClick()
        settle()
        post.send("완료 표시할게요")
        post.awaitComments(13)
        assertEquals("완료 표시할게요", post.comments()[2])

        // Editing comment 2 through its menu puts the box into edit mode, so send replaces that
        // text in place.
        post.commentMenu(2, R.id.menu_edit)
        post.send("완료되면 표시할게요")
        await { settle(); post.comments()[2] == "완료되면 표시할게요" }

        post.commentMenu(0, R.id.menu_delete)
        // Confirms the delete in the dialog.
        latestDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // the list is loaded again in the order chosen and pages on in it
        await { settle(); post.comments().firstOrNull() == "삭제된 댓글입니다." }
        post.awaitComments(11)
        // The reloaded list holds 11 rows, so the footer sits at 11; more brings it to 13, with
        // the edited reply following its comment at rows 1 and 2.
        post.commentRow(11).findViewById<View>(R.id.tv_item_footer_title).performClick()
        post.awaitComments(13)
        assertEquals(listOf("나눔 완료되면 글에 표시해 주세요.", "완료되면 표시할게요"), post.comments().subList(1, 3))
        assertEquals("110 사이즈 받고 싶어요.", post.comments()[12])
    }

    private fun BoardDetailActivity.attachFile(name: String) {
        findViewById<View>(R.id.imageUploadBtn).performClick()
        settle()
        // Item 0 of the attach dialog is the file choice, which starts the document picker that
        // pickDocument answers.
        latestDialog().listView.performItemClick(null, 0, 0)
        pickDocument(this, name)
    }

    @Test
    fun aReplyWithAPhotoFromTheGallery() {
        val post = openPost(1)
        post.awaitComments(5)
        post.commentRow(0).findViewById<View>(R.id.writeReplyBtn).performClick()
        settle()
        post.findViewById<View>(R.id.imageUploadBtn).performClick()
        settle()
        // Item 1 is the photo choice, which shows a fragment tagged SETUP_TAG with a gallery
        // button.
        latestDialog().listView.performItemClick(null, 1, 0)
        settle()
        post.supportFragmentManager.findFragmentByTag("SETUP_TAG")!!.requireView().findViewById<View>(R.id.gallery).performClick()
        val file = File(app.cacheDir, "garden.png").apply { outputStream().use { Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) } }
        // A file URI is used here instead of the test provider, and the shadow resolver serves its
        // stream.
        val uri = Uri.fromFile(file)
        shadowOf(app.contentResolver).registerInputStreamSupplier(uri) { file.inputStream() }
        // Answers the gallery's request for a result with the PNG.
        shadowOf(post).receiveResult(shadowOf(post).nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(uri))
        settle()
        post.send("사진 답글")
        post.awaitComments(6)
        // the reply goes under the comment's last reply
        assertEquals("사진 답글", post.comments()[2])
        // The reply row shows its image, and tapping it opens the zoom screen on the uploaded
        // picture, whose URL ends in .tempImg.jpg.
        val image = post.commentRow(2).findViewById<View>(R.id.image)
        assertEquals(View.VISIBLE, image.visibility)
        image.performClick()
        assertTrue(follow(post, ImageZoomActivity::class.java).url!!.endsWith(".tempImg.jpg"))
    }

    @Test
    fun aCommentWithAFileThenEditedToRemoveAndReplaceIt() {
        // Post 3 starts without comments, so after one send the list holds exactly one.
        val post = openPost(3)
        post.shown("놀이터 벤치 새로 칠했네요")
        post.attachFile("note.txt")
        waitToast("댓글/답글에 파일을 첨부했어요.")
        post.send("안내문 첨부")
        post.awaitComments(1)
        // Returns the file name shown on row 0, or null when its attachment container is hidden.
        fun file() = post.commentRow(0).findViewById<View>(R.id.attachedFileContainer).takeIf { it.visibility == View.VISIBLE }
            ?.findViewById<TextView>(R.id.file)?.text?.toString()
        assertEquals("note.txt", file())
        // its file downloads into Downloads
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        post.commentRow(0).findViewById<View>(R.id.downloadFileBtn).performClick()
        waitToast("파일을 다운로드 중")
        // The download is handed to the system DownloadManager as one request.
        assertEquals(1, shadowOf(app.getSystemService(DownloadManager::class.java)).requestCount)

        post.commentMenu(0, R.id.menu_edit)
        settle()
        // Edit mode shows the name of the current attachment beside the box.
        assertEquals("note.txt", post.findViewById<TextView>(R.id.fileNameTV).text.toString())
        post.findViewById<View>(R.id.detachFileBtn).performClick()
        // Detaching asks for confirmation, and send then saves the comment without its file.
        latestDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        settle()
        post.send("안내문 없음")
        // The whole list is compared, so the edit must replace the comment rather than add
        // another.
        await { settle(); post.comments() == listOf("안내문 없음") }
        assertEquals(null, file())

        post.commentMenu(0, R.id.menu_edit)
        // Attaching in edit mode gives the edited comment the new file map.pdf.
        post.attachFile("map.pdf")
        post.send("지도 첨부")
        await { settle(); post.comments() == listOf("지도 첨부") }
        assertEquals("map.pdf", file())
    }
}
