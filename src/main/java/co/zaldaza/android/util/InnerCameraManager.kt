/*
 * Opens the system camera and turns its photo into a compressed, upright file. startInnerCamera
 * asks for storage and camera permissions through Dexter. It then inserts an empty MediaStore
 * image entry, stores its URI in cameraUri, and launches the capture intent so the photo is
 * written there. After the camera returns, didCapture or didCancel uses that same cameraUri.
 * didCapture scans the file for the gallery, corrects its EXIF rotation, and compresses it into
 * the cache dir. It reports the outcome through didCompleteSaveing, and didCancel removes the
 * entry and reports null.
 */
package co.zaldaza.android.util

import android.Manifest
import android.app.Activity
import android.content.ContentResolver
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.database.Cursor
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.media.MediaScannerConnection
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import android.widget.Toast

import androidx.exifinterface.media.ExifInterface

import com.karumi.dexter.Dexter
import com.karumi.dexter.MultiplePermissionsReport
import com.karumi.dexter.PermissionToken
import com.karumi.dexter.listener.PermissionRequest
import com.karumi.dexter.listener.multi.MultiplePermissionsListener

import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.text.SimpleDateFormat
import java.util.Date

import me.shouheng.compress.Compress
import me.shouheng.compress.listener.CompressListener
import me.shouheng.compress.strategy.Strategies

class InnerCameraManager(val activity: Activity) {
    /**
     * Set only once permissions are granted. While it is null, didCapture returns at once and
     * didCancel skips the delete.
     */
    var cameraUri: Uri? = null

    fun startInnerCamera() {
        Dexter.withActivity(activity)
            .withPermissions(
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.CAMERA
            )
            .withListener(object : MultiplePermissionsListener {
                override fun onPermissionsChecked(report: MultiplePermissionsReport?) {
                    // If the report is null or any permission is denied, nothing happens and no
                    // callback fires.
                    if (report?.areAllPermissionsGranted() == true) {
                        // insert can return null, in which case EXTRA_OUTPUT carries null.
                        val url = activity.contentResolver.getUriForAndroidQ()
                        cameraUri = url
                        val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
                        intent.putExtra(MediaStore.EXTRA_OUTPUT, url);
                        activity.startActivityForResult(intent, INNERCAMERA_OPEN)
                    }
                }

                override fun onPermissionRationaleShouldBeShown(
                    permissions: MutableList<PermissionRequest>?,
                    token: PermissionToken?
                ) {
                    Toast.makeText(activity, "사진 첨부를 위해 권한을 허용해주세요.", Toast.LENGTH_SHORT)
                        .show()
                    // Continuing the request lets the system permission dialog appear after the
                    // toast.
                    token?.continuePermissionRequest()
                }
            })
            .withErrorListener {
                Toast.makeText(activity, "권한 관련 오류입니다 앱을 다시 실행해주세요.", Toast.LENGTH_SHORT)
                    .show()
            }
            .check()
    }


    fun didCapture() {
        val url = cameraUri ?: return
        // Gallery registration happens before any decoding, so the raw capture is indexed even if
        // a later step fails.
        activity.contentResolver.refreshGallery(activity, url)


        // The stream is opened twice, once for EXIF and once for decoding, because the first read
        // consumes it. The !! throws if the resolver returns no stream. For example,
        // ORIENTATION_ROTATE_90 maps to 90f, and flip or transverse values map to 0f.
        val orientation = (activity.contentResolver.openInputStream(url))!!.use { inputStream ->
            val exifInterface = ExifInterface(inputStream)
            when (exifInterface.getAttributeInt(
                ExifInterface.TAG_ORIENTATION,
                ExifInterface.ORIENTATION_NORMAL
            )) {
                ExifInterface.ORIENTATION_ROTATE_90 -> 90f
                ExifInterface.ORIENTATION_ROTATE_180 -> 180f
                ExifInterface.ORIENTATION_ROTATE_270 -> 270f
                else -> 0f
            }
        }


        (activity.contentResolver.openInputStream(url)).use { inputStream ->
            val bitMap = BitmapFactory.decodeStream(inputStream)
            val matrix = Matrix().apply { postRotate(orientation) }
            // The rotation matrix swaps width and height for 90 and 270 degrees, and filtering
            // smooths the resampled pixels.
            val rotatedBitmap = Bitmap.createBitmap(
                bitMap,
                0,
                0,
                bitMap.width,
                bitMap.height,
                matrix,
                true
            )
            val fileName = System.currentTimeMillis()
            // The empty temp file only supplies the target directory and the file that is cleaned
            // up on error.
            val destCache = File.createTempFile("$fileName", ".jpg", activity.cacheDir)
            // For example, a 4000x3000 rotated photo has a sum of 7000, and the ratio of about
            // 0.571 gives a target of 2285x1714.
            val targetSize = ImageUtil.calculateResizedSize(
                Size(rotatedBitmap.width, rotatedBitmap.height),
                4000,
                500
            )

            Compress.with(activity, rotatedBitmap)
                .setQuality(90)
                .setCompressListener(object : CompressListener {
                    override fun onStart() {}

                    // On success, the caller gets the compressed cache file. On error, the caller
                    // gets the original MediaStore URI instead.
                    override fun onSuccess(file: File) {
                        didEndCompress(rotatedBitmap, inputStream, file)
                        didCompleteSaveing?.invoke(Uri.fromFile(file))
                    }

                    override fun onError(error: Throwable) {
                        didEndCompress(rotatedBitmap, inputStream, destCache)
                        didCompleteSaveing?.invoke(url)
                    }
                })
                .setTargetDir(destCache.parent)
                .let {

                    var compressor = it.strategy(Strategies.compressor())
                    compressor.setMaxWidth(targetSize.width.toFloat() + 1F)
                    compressor.setMaxHeight(targetSize.height.toFloat() + 1F)
                    compressor.setIgnoreIfSmaller(true)
                    compressor.setScaleMode(1)
                    compressor

                }

                .launch()
        }
    }

    /**
     * Frees the bitmap's pixels, so it must not be used afterwards. The temp file is only marked
     * for deletion when the VM exits.
     */
    private fun didEndCompress(bitmap: Bitmap, inputStream: InputStream?, tempFile: File) {
        bitmap.recycle()
        inputStream?.close()
        if (tempFile.exists()) {
            tempFile.deleteOnExit()
        }
    }

    /**
     * Deletes the MediaStore entry inserted before launch, so an empty image does not remain when
     * nothing was captured.
     */
    fun didCancel() {
        if (cameraUri != null) activity.contentResolver.delete(
            cameraUri!!,
            null,
            null
        )
        didCompleteSaveing?.invoke(null)
    }

    /**
     * Receives a compressed file URI, the MediaStore URI if compression fails, or null on cancel.
     */
    var didCompleteSaveing: ((Uri?) -> Unit)? = null


    /**
     * The display name comes from the current time in the yyyyMMdd_HHmmss pattern. RELATIVE_PATH
     * is only set from Android Q onward, so older versions use MediaStore's default location.
     */
    private fun ContentResolver.getUriForAndroidQ(): Uri? {
        val sdf = SimpleDateFormat("yyyyMMdd_HHmmss");
        val currentDate = sdf.format(Date());
        val parentDirectory =
            Environment.DIRECTORY_PICTURES + File.separator + "잘살아보세";
        val valuesImages = ContentValues().apply {
            put(MediaStore.Images.Media.DISPLAY_NAME, "$currentDate.jpg")
            put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg")
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                put(MediaStore.Images.Media.RELATIVE_PATH, parentDirectory)
            }
        }
        return this.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, valuesImages)
    }

    private fun ContentResolver.refreshGallery(context: Context, uri: Uri) {
        val cu: Cursor? =
            this.query(uri, null, null, null, null)
        // ContentResolver의 query메소드를 사용하여 Uri의 테이블이 가지고 있는 컬럼 목록을 가져옵니다.
        cu?.moveToNext()
        // Reads the file path from the DATA column. This requires a non-null cursor with at least
        // one row, otherwise it throws.
        val path: String = cu!!.getString(cu!!.getColumnIndex(MediaStore.Images.ImageColumns.DATA))
        cu.close()

        MediaScannerConnection.scanFile(
            context,
            arrayOf(path),
            null,
            null
        )
    }


    private fun bitMapSaveToFileCached(bitmap: Bitmap) {
        var fos: FileOutputStream? = null
        val file =
            File.createTempFile(
                "${System.currentTimeMillis()}",
                ".jpg",
                activity.cacheDir
            )
        try {
            fos = FileOutputStream(file)
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos)
            fos.flush()
            fos.close()

        } catch (e: FileNotFoundException) {
            e.printStackTrace()
        } catch (e: IOException) {
            e.printStackTrace()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
}

/**
 * Request code passed to startActivityForResult when the camera is launched.
 */
const val INNERCAMERA_OPEN = 9982
