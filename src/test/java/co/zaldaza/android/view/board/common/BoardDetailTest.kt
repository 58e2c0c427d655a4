/*
 * Drives the post detail screen under Robolectric, from a board list through the detail, image
 * zoom, PDF viewer and share chooser, plus the detail's status and access rules. Helpers open a
 * BoardDetailActivity for a post id, wait for its subject and send a real touch. Each test moves
 * to the next screen with follow on the intent the previous one started. Every test signs in first
 * except the cut-download one, which starts its own local HttpServer and stops it in finally
 * whatever the outcome. Results are read from the views, from Robolectric shadows of the
 * application, content resolver and dialogs, or from the API.
 */
package co.zaldaza.android.view.board.common

import android.Manifest
import android.content.Intent
import android.provider.MediaStore
import android.net.Uri
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import co.zaldaza.android.R
import co.zaldaza.android.api.APIObject
import co.zaldaza.android.model.board.Post
import co.zaldaza.android.model.board.RequestStatus
import co.zaldaza.android.support.StandInTest
import co.zaldaza.android.support.app
import co.zaldaza.android.support.await
import co.zaldaza.android.support.call
import co.zaldaza.android.support.follow
import co.zaldaza.android.support.latestDialog
import co.zaldaza.android.support.openTab
import co.zaldaza.android.support.settle
import co.zaldaza.android.support.signIn
import co.zaldaza.android.support.texts
import co.zaldaza.android.support.waitToast
import co.zaldaza.android.view.board.clickRow
import co.zaldaza.android.view.board.posts
import co.zaldaza.android.view.board.rows
import com.github.barteksc.pdfviewer.PDFView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.io.IOException
import java.net.InetSocketAddress

/** The post screen as every list opens it. */
fun openPost(id: Int): BoardDetailActivity =
    Robolectric.buildActivity(BoardDetailActivity::class.java, Intent(app, BoardDetailActivity::class.java).putExtra("id", id)).setup().get()

/**
 * Waits through await until the subject view shows [subject]; tests use it to know the post's
 * detail has been bound before reading other views.
 */
fun BoardDetailActivity.shown(subject: String) = await { findViewById<TextView>(R.id.subject).text == subject }

/**
 * Sends a down/up pair through dispatchTouchEvent, so views that react to touch events see a tap;
 * performClick would only run the click listener.
 */
fun tap(view: View) {
    val t = SystemClock.uptimeMillis()
    view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1f, 1f, 0))
    // Both events share downTime t, and the up comes 10 ms later at the same point (1,1); settle
    // then runs whatever the tap posted.
    view.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_UP, 1f, 1f, 0))
    settle()
}

@RunWith(RobolectricTestRunner::class)
class BoardDetailTest : StandInTest() {

    @Test
    fun boardFromMoreAPostWithTextImageAndPdf() {
        signIn("01011110001", "resident1")
        // openTab yields the main activity and the more tab's fragment, which is nullable, hence
        // the !!.
        val (main, more) = openTab("3")
        more!!.requireView().findViewById<View>(R.id.noticeBtn).performClick()
        val board = follow(main, BoardActivity::class.java)
        // boardFragment is set some time after the activity starts, so the test waits for it
        // before asking for the list.
        await { board.boardFragment != null }
        val list = board.boardFragment!!.posts(10)
        assertEquals("자유게시판", board.findViewById<TextView>(R.id.actionBarTitle).text)

        clickRow(list, "[일상] 주말 벼룩시장 사진 공유해요")
        val post = follow(board, BoardDetailActivity::class.java)
        post.shown("주말 벼룩시장 사진 공유해요")
        val content = post.findViewById<ViewGroup>(R.id.contentLayout)
        assertEquals("중앙광장 벼룩시장 사진입니다. 안내문도 첨부해요.", (content.getChildAt(0) as TextView).text.toString())
        content.getChildAt(1).performClick()
        val zoom = follow(post, ImageZoomActivity::class.java)
        // The zoom screen gets the image's absolute URL, built on the test server's base URL.
        assertEquals("${server.baseUrl}/files/photo.png", zoom.url)
        // saving writes the picture to the gallery
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE)
        // Saving runs after the storage permissions are granted; the first child of the right-side
        // action bar container is the save button here.
        zoom.findViewById<ViewGroup>(R.id.actionBarRightuttonContainer).getChildAt(0).performClick()
        waitToast("이미지 저장이 완료되었습니다.")
        // The newest MediaStore insert recorded by the shadow resolver must carry the relative
        // path DCIM/잘살아보세.
        assertEquals("DCIM/잘살아보세", shadowOf(app.contentResolver).insertStatements.last().contentValues.getAsString(MediaStore.Images.Media.RELATIVE_PATH))

        // the inline preview downloads the file, then a tap opens the viewer on it
        assertTrue(texts(content.getChildAt(2))[0].contains("[[guide.pdf]]"))
        // The preview counts as ready only when its spinner is gone and guide.pdf in the post
        // screen's external cache is non-empty.
        await { post.findViewById<View>(R.id.progressBar).visibility == View.GONE && File(post.externalCacheDir, "guide.pdf").length() > 0 }
        // tap sends real touch events to the PDFView rather than calling performClick on it.
        tap(content.getChildAt(2).findViewById<PDFView>(R.id.pdfView))
        val pdf = follow(post, PDFViewActivity::class.java)
        await { pdf.findViewById<View>(R.id.progressBar).visibility == View.GONE }
        // The viewer keeps its own copy in its external cache; a PDF file begins with %PDF, so an
        // empty or non-PDF body fails here.
        assertTrue(File(pdf.externalCacheDir, "guide.pdf").readBytes().decodeToString().startsWith("%PDF"))
        pdf.findViewById<ViewGroup>(R.id.actionBarRightuttonContainer).getChildAt(0).performClick()
        // The share button starts a chooser; its EXTRA_INTENT is the share intent itself, whose
        // stream URI must carry the app's FileProvider authority.
        val share = shadowOf(pdf).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals("co.zaldaza.android.fileprovider", share.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!.authority)
    }

    @Test
    fun aDownloadCutOffLeavesNoFileForTheViewer() {
        // Port 0 lets the system pick a free port, read back through cut.address.port; a backlog
        // of 0 takes the system default.
        val cut = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            // the first part of the file comes, then the connection drops
            createContext("/") { ex -> ex.sendResponseHeaders(200, 0); ex.responseBody.write("%PDF-1.4".toByteArray()); ex.responseBody.flush(); throw IOException("dropped") }
            start()
        }
        try {
            // The viewer is started straight from an intent with url and fileName extras, without
            // signing in.
            val pdf = Robolectric.buildActivity(PDFViewActivity::class.java, Intent(app, PDFViewActivity::class.java)
                .putExtra("url", "http://127.0.0.1:${cut.address.port}/files/cut.pdf").putExtra("fileName", "cut.pdf")).setup().get()
            await { pdf.findViewById<View>(R.id.progressBar).visibility == View.GONE }
            // The partial download must not leave cut.pdf in the cache.
            assertFalse(File(pdf.externalCacheDir, "cut.pdf").exists())
        } finally {
            // stop(0) closes the server without waiting for open exchanges, and runs even when an
            // assertion failed.
            cut.stop(0)
        }
    }

    @Test
    fun managerChangesARequestStatusAResidentCannot() {
        signIn("01011110001", "resident1")
        val own = openPost(16)
        own.shown("욕실 천장 누수 문의")
        // The status container is visible on post 16 for this account, yet tapping resolved must
        // open no confirm dialog.
        assertEquals(View.VISIBLE, own.findViewById<View>(R.id.minwonStatusContainer).visibility)
        own.findViewById<View>(R.id.resolved).performClick()
        settle()
        assertNull(latestDialogOrNull())

        // After signing in with the other account, the same post opens in a new detail screen, and
        // here a status tap asks for confirmation.
        signIn("01022220002", "manager1")
        val post = openPost(16)
        post.shown("욕실 천장 누수 문의")
        post.findViewById<View>(R.id.processing).performClick()
        latestDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // The change is checked on the server: await keeps fetching post 16's detail until its
        // requestStatus reads Processing.
        await { call<APIObject<Post>> { getPostDetail(16, false, it) }.result!!.content!!.requestStatus == RequestStatus.Processing }
    }

    @Test
    fun anotherResidentsSecretPostIsRefused() {
        // This account may not read post 16, so the screen toasts the refusal and finishes itself.
        signIn("01044440004", "multi123")
        val post = openPost(16)
        waitToast("권한이 없습니다")
        assertTrue(post.isFinishing)
    }

    /**
     * Reads ShadowDialog.getLatestDialog directly, which yields null when no dialog has been
     * shown, so the absence of a dialog can be asserted.
     */
    private fun latestDialogOrNull() = org.robolectric.shadows.ShadowDialog.getLatestDialog()
}
