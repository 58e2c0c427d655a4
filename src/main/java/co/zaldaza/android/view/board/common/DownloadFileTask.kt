/*
 * Copies the contents of url into fileName inside PDFViewActivity's external cache directory on an
 * AsyncTask background thread. It then calls onFileDownloaded with the name and tabPageNum on the
 * main thread. Each startTask call creates and executes a fresh GetTask. Any exception is logged
 * and the file is deleted, but onFileDownloaded still runs, so the callback alone does not mean
 * the file exists.
 */
package co.zaldaza.android.view.board.common

import android.os.AsyncTask
import android.util.Log
import java.io.BufferedInputStream
import java.io.File
import java.io.FileOutputStream
import java.io.InputStream
import java.io.OutputStream
import java.net.URL

class DownloadFileTask(private val context: PDFViewActivity, private val url: String, private val fileName: String, private val tabPageNum: Int?) {

    /**
     * Holds only the latest task, and a new startTask call does not cancel an earlier one.
     */
    private var contentTask: GetTask? = null

    fun startTask() {
        doRequest()
    }

    private fun doRequest() {
        contentTask = GetTask()
        contentTask?.execute()
    }

    private inner class GetTask : AsyncTask<String, Unit, Unit>() {
        override fun doInBackground(vararg arg0: String) {
            var count: Int
            try {
                val url = URL(url)
                val connection = url.openConnection()
                connection.connect()
                val input: InputStream = BufferedInputStream(url.openStream(), 8192)
                val file = File(context.externalCacheDir, fileName)
                // FileOutputStream truncates an existing file with the same name, so a repeat
                // download overwrites it.
                val output: OutputStream = FileOutputStream(file)
                val dataBuffer = ByteArray(1024)
                count = input.read(dataBuffer)
                // read returns the number of bytes filled or -1 at the end, so a 2500-byte body is
                // written as 1024, 1024 and then 452 bytes.
                while (count != -1) {
                    output.write(dataBuffer, 0, count)
                    count = input.read(dataBuffer)
                }
                output.flush()
                output.close()
                input.close()
            } catch (e: Exception) {
                e.message?.let { Log.e("Error: ", it) }
                // A failed download leaves no partial file for the viewer to open.
                File(context.externalCacheDir, fileName).delete()
            }
        }

        /**
         * Runs on the main thread after doInBackground finishes, whether or not the copy
         * succeeded; a failed copy has left no file.
         */
        override fun onPostExecute(result: Unit?) {
            super.onPostExecute(result)
            // tabPageNum, which may be null, is passed back unchanged.
            context.onFileDownloaded(fileName, tabPageNum)
        }
    }

    companion object {
        val TAG = "DownloadFileTask"
    }
}
