/*
 * Shows one image from the "url" extra with pinch-to-zoom and lets the user save it. The save
 * button first asks for storage read and write permissions, and only when all are granted does
 * downloadAndSaveImageTask fetch the same URL with the shared OkHttp client. A failure or an error
 * status ends in a toast posted to the UI thread. Any other response body is streamed into
 * msManager, whose completion callback shows the success toast. The url field is the only state
 * shared between onCreate and the download.
 */
package co.zaldaza.android.view.board.common

import android.Manifest
import android.content.Context
import android.media.MediaScannerConnection
import android.os.Bundle
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import co.zaldaza.android.api.APIManager
import co.zaldaza.android.lib.extensions.addBackButton
import co.zaldaza.android.lib.extensions.addButtonToActionBar
import co.zaldaza.android.lib.extensions.createActionBarBtn
import co.zaldaza.android.lib.extensions.default
import co.zaldaza.android.util.MSManager
import co.zaldaza.android.util.MSManagerImpl

import com.bogdwellers.pinchtozoom.ImageMatrixTouchHandler
import com.bumptech.glide.Glide
import com.karumi.dexter.Dexter
import com.karumi.dexter.MultiplePermissionsReport
import com.karumi.dexter.PermissionToken
import com.karumi.dexter.listener.PermissionRequest
import com.karumi.dexter.listener.multi.MultiplePermissionsListener

import java.io.File
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date

import kotlinx.android.synthetic.main.activity_image_zoom.*

import okhttp3.Call
import okhttp3.Callback
import okhttp3.Request
import okhttp3.Response

class ImageZoomActivity : AppCompatActivity() {

    /**
     * Set once in onCreate from the "url" intent extra; it is null when the extra is missing, and
     * then saving does nothing.
     */
    var url: String? = null
    /**
     * The completion callback may run off the main thread, so the toast is posted to the UI
     * thread.
     */
    private val msManager: MSManagerImpl by lazy {   MSManager(this@ImageZoomActivity).apply {
        didCompletion = {
            runOnUiThread { Toast.makeText(this@ImageZoomActivity, "이미지 저장이 완료되었습니다.", Toast.LENGTH_SHORT).show() }
        }
    }
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(co.zaldaza.android.R.layout.activity_image_zoom)

        addBackButton { finish() }

        url = intent.getStringExtra("url")

        val saveButton = createActionBarBtn(
                this,
                text = "저장"
        )
        // createActionBarBtn may return null, and then no click listener is attached.
        saveButton?.setOnClickListener {
            Dexter.withActivity(this)
                    .withPermissions(
                            Manifest.permission.WRITE_EXTERNAL_STORAGE,
                            Manifest.permission.READ_EXTERNAL_STORAGE)
                    .withListener(object : MultiplePermissionsListener {
                        override fun onPermissionsChecked(report: MultiplePermissionsReport?) {
                            // Downloads only when every requested permission was granted; a null
                            // report or any denial ends without a message.
                            if (report?.areAllPermissionsGranted() != true) return
                            else downloadAndSaveImageTask()
                        }
                        override fun onPermissionRationaleShouldBeShown(permissions: MutableList<PermissionRequest>?, token: PermissionToken?) {
                            Toast.makeText(this@ImageZoomActivity, "파일 다운로드를 위해 권한을 허용해주세요.", Toast.LENGTH_SHORT).show()
                            // Continuing the token lets the permission request go on after the
                            // rationale toast instead of being dropped.
                            token?.continuePermissionRequest()
                        }
                    })
                    .withErrorListener { Toast.makeText(this, "권한 관련 오류입니다 앱을 다시 실행해주세요.", Toast.LENGTH_SHORT).show() }
                    .check()
        }
        addButtonToActionBar(saveButton)

        // Touch gestures change the image matrix, which gives pinch zoom and panning.
        imageView.setOnTouchListener(ImageMatrixTouchHandler(imageView.context))
        // Loading with the application context ties the request to the application lifecycle
        // rather than to this activity's.
        Glide
                .with(this.applicationContext)
                .load(url)
                .default().into(imageView)
    }

    internal fun downloadAndSaveImageTask() {
        // Returns before any toast or request when no URL was passed in.
        val url = this.url ?: return

        Toast.makeText(this, "이미지 다운로드 중 ...", Toast.LENGTH_SHORT).show()


        val request = Request.Builder()
                .url(url)
                .build()

        // OkHttp runs these callbacks on a background thread, so every UI update goes through
        // runOnUiThread.
        APIManager.client.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                runOnUiThread {
                    Toast.makeText(this@ImageZoomActivity.applicationContext, "이미지 저장에 실패하였습니다.", Toast.LENGTH_SHORT).show()
                }
            }

            override fun onResponse(call: Call, response: Response) {
                // Status 0 shows the network message, any 4xx the bad-request message and any 5xx
                // the server message. Every other code, such as 200 or 304, hands the body stream
                // to msManager.saveImage, or null when there is no body.
                when (response.code) {
                    in 0..0 -> {
                        showToast(response.code)
                    }
                    in 400..499 -> {
                        showToast(400)
                    }
                    in 500..599 -> {
                        showToast(500)
                    }
                    else -> msManager.saveImage(response.body?.source())
                }
            }

        })

    }

    /**
     * Maps 200, 0, 400 and 500 to their messages, and any other value gives a toast of two spaces.
     * It can be called from the OkHttp thread because the toast is posted to the UI thread.
     */
    private fun showToast(status : Int)
    {
        runOnUiThread {
            Toast.makeText(this, when(status) {
                200 -> "이미지 저장이 완료되었습니다."
                0 -> "네트워크 에러입니다. 네트워크 상태를 확인해주세요."
                400 -> {
                    "잘못된 요청입니다."
                }
                500 -> {
                    "서버에러가 발생했습니다. 잠시 후 다시 시도해주세요."
                }
                else -> "  "
            }, Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Asks the media scanner to index the file at its absolute path with the given MIME type, with
     * no completion callback.
     */
    private fun scanFile(ctxt: Context, file: File, mimeType: String) {
        MediaScannerConnection.scanFile(ctxt, arrayOf(file.absolutePath), arrayOf(mimeType), null)
    }
}

/**
 * Formats the current time in the default locale as underscore-separated year, month, day, hour on
 * the 12-hour clock, minute and second.
 */
fun toSimpleString() : String {
    return SimpleDateFormat("yyyy_MM_dd_hh_mm_ss").format(Date())
}
