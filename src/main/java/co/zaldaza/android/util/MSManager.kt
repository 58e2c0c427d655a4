/*
 * Saves an image byte stream to a shared DCIM album and reports the outcome through two optional
 * callbacks. saveImage picks the MediaStore path on API 29 and above, or a direct file write below
 * that. Both paths use the same "Jal_Photo_<toSimpleString()>.jpg" file name. Set the callbacks
 * before calling saveImage, since each is read only once the save ends. A null source makes either
 * path return early, so didCompletion still fires.
 */
package co.zaldaza.android.util

import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import co.zaldaza.android.view.board.common.toSimpleString
import java.io.File
import kotlin.io.use
import okio.BufferedSource
import okio.buffer
import okio.sink

class MSManager(private val ctxt : Context): MSManagerImpl {

    /**
     * Run on the calling thread after a save returns without throwing.
     */
    var didCompletion : (() -> Unit)? = null
    /**
     * Gets the failure text built in saveImage's catch block.
     */
    var didFail : ((String) -> Unit)? = null

    override fun saveImage(bufferedSource: BufferedSource?) {
        try {
            // RELATIVE_PATH and is_pending are MediaStore columns from API 29 on, so older devices
            // use the file path below.
            if (Build.VERSION.SDK_INT >= 29) {
                saveImageUpperQ(bufferedSource)
            } else {
                saveImageUnderQ(bufferedSource)
            }
            didCompletion?.invoke()
        } catch (e : Exception) {
            // Every failure is reported, by its message or else by the exception itself.
            (e.message ?: e.toString()).let {
                didFail?.invoke(it)
            }
        }
    }

    private fun saveImageUpperQ(bufferedSource: BufferedSource?) {
        if (bufferedSource == null) {
            return
        }
        val contentValues = ContentValues()
        contentValues.apply {
            put(MediaStore.Images.Media.RELATIVE_PATH, "DCIM/잘살아보세")
            put("_display_name", "Jal_Photo_" + toSimpleString() + ".jpg")
            put("mime_type", "image/jpeg")
            // Keep the entry hidden from other apps until the write is done
            put("is_pending", 1)
        }
        // The insert can return null; the !! then throws a NullPointerException, reported through
        // didFail.
        val uriSavedImage = ctxt.contentResolver.insert(MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY), contentValues)!!

        // use closes the source after the copy, even if the copy or the update throws.
        bufferedSource.use {
            // A null stream becomes an MSException, which saveImage's catch block reports through
            // didFail.
            val outputStream = ctxt.contentResolver.openOutputStream(uriSavedImage) ?: throw MSException("Couldn't open content URI")
            outputStream.sink().use { sink ->
                bufferedSource.readAll(sink)
            }
            // Clearing first means the update changes only is_pending, which makes the finished
            // image visible.
            contentValues.clear()
            contentValues.put("is_pending", 0)
            ctxt.contentResolver.update(uriSavedImage, contentValues, null, null)
        }
    }

    private fun saveImageUnderQ(bufferedSource: BufferedSource?) {
        if (bufferedSource == null) {
            return
        }
        val dstinationDir = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "잘살아보세")

        // mkdir makes only the last folder, so this depends on the public DCIM directory already
        // existing.
        if (!dstinationDir.exists()) {
            dstinationDir.mkdir()
        }
        val fname = "Jal_Photo_" + toSimpleString() + ".jpg"

        val file = File(dstinationDir, fname)
        // An older file with the same name is deleted and then replaced.
        if (file.exists())
            file.delete()

        file.createNewFile()

        val bufferedSink = file.sink().buffer()
        // writeAll reads the source until it is exhausted.
        bufferedSink.writeAll(bufferedSource)
        bufferedSink.close()

        // Asks the media scanner to index the new file so that gallery apps can list it.
        val intent = Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.parse("file://" + file.absolutePath))
        ctxt.sendBroadcast(intent)
    }
}
