/*
 * Downloads a PDF named by the "url" and "fileName" extras into the external cache and shows it,
 * opening at the page given by "tabPageNum". onCreate wires a share button and starts
 * DownloadFileTask, handing it this activity. onFileDownloaded then hides the progress bar and
 * loads the cached file into pdfView. The share button sends a content URI for the same cache
 * file, so sharing and viewing both depend on externalCacheDir plus fileName.
 */
package co.zaldaza.android.view.board.common

import android.content.Intent
import android.os.Bundle
import android.view.View

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider

import co.zaldaza.android.R
import co.zaldaza.android.lib.extensions.addBackButton
import co.zaldaza.android.lib.extensions.addButtonToActionBar
import co.zaldaza.android.lib.extensions.createActionBarBtn

import kotlinx.android.synthetic.main.activity_pdf.*

import java.io.File

class PDFViewActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_pdf)

        addBackButton { onBackPressed() }

        val url = intent.getStringExtra("url")
        val fileName = intent.getStringExtra("fileName")

        // A missing extra, or one that is not an Int, gives null, and the page then falls back to
        // 0.
        val tabPageNum = intent.extras?.get("tabPageNum") as? Int

        actionBarTitle.text = "PDF뷰어"

        val shareButton = createActionBarBtn(
                this,
                text = "공유하기",
                textColor = ContextCompat.getColor(this, R.color.colorPrimary)
        )
        shareButton?.setOnClickListener {
            // fileName!! throws when the extra was absent. createNewFile leaves an existing file
            // with that name untouched and creates an empty one only when none exists.
            val cacheFile = File(it.context.externalCacheDir, fileName!!)
            cacheFile.createNewFile()
            val authority = "co.zaldaza.android.fileprovider"
            // getUriForFile throws IllegalArgumentException unless a FileProvider with this
            // authority covers the external cache path.
            val contentUri = FileProvider.getUriForFile(it.context, authority, cacheFile)

            val intent = Intent()
            intent.action = Intent.ACTION_SEND
            intent.type = "application/pdf"
            intent.putExtra(Intent.EXTRA_TEXT, fileName)
            intent.putExtra(
                android.content.Intent.EXTRA_STREAM,
                contentUri
            )

            it.context.startActivity(
                Intent.createChooser(
                    intent,
                    "공유"
                )
            )
        }
        addButtonToActionBar(shareButton)

        downloadFile(url, fileName, tabPageNum)
    }

    private fun downloadFile(url: String?, fileName: String?, tabPageNum: Int?) {
        // Without a URL or a file name, nothing is downloaded and the progress bar is never shown.
        url ?: return
        fileName ?: return

        progressBar.visibility = View.VISIBLE

        DownloadFileTask(this, url, fileName, tabPageNum).startTask()
    }

    fun onFileDownloaded(fileName: String, tabPageNum: Int?) {
        progressBar.progress = 100
        progressBar.visibility = View.GONE
        // If the file is missing, the method ends with only the progress bar hidden.
        val pdfFile = File(externalCacheDir, fileName)

        if (pdfFile.exists()) {
            // The later defaultPage call passes tabPageNum, falling back to 0.
            pdfView.fromFile(pdfFile)
                    .enableSwipe(true)
                    .enableDoubletap(true)
                    .defaultPage(0)
                    .enableAnnotationRendering(true)
                    .password(null)
                    .scrollHandle(null)
                    .defaultPage(tabPageNum ?: 0)
                    .load()
        }
    }
}
