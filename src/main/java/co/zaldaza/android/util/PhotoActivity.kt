package co.zaldaza.android.util

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.provider.MediaStore

import androidx.core.content.FileProvider

import java.io.File

/**
 * Takes one picture with the system camera into a file of its own (ChromeClient uses it on LG
 * phones) and returns RESULT_OK with that File as the extra "imageFile".
 */
class PhotoActivity : Activity() {

    /**
     * The name is fixed, so each capture replaces the previous one. The external cache is used
     * when present, otherwise the internal one.
     */
    private val file by lazy { File(externalCacheDir ?: cacheDir, "photo.jpg") }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The camera app writes through this content URI. The write grant on the intent allows it
        // to do so.
        val uri = FileProvider.getUriForFile(this, "co.zaldaza.android.fileprovider", file)
        val camera = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
            .putExtra(MediaStore.EXTRA_OUTPUT, uri)
            .addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
        // Only on first creation. After a recreation the camera is already open, and its photo
        // must not be deleted.
        if (savedInstanceState == null) {
            file.delete()
            startActivityForResult(camera, REQUEST_CAMERA)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // An OK result with a missing or empty file is reported as cancelled, because length() is
        // 0 in both cases.
        if (resultCode == RESULT_OK && file.length() > 0) {
            setResult(RESULT_OK, Intent().putExtra("imageFile", file))
        } else {
            setResult(RESULT_CANCELED)
        }
        finish()
    }

    companion object {
        private const val REQUEST_CAMERA = 1
    }
}
