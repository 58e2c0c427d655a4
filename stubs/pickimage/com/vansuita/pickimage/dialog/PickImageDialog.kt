/*
 * Stand-in for com.vansuita.pickimage.dialog.PickImageDialog (PickImage), which the registry does not serve: only
 * the members the app calls or overrides. A dialog with a camera and a gallery button (as the PickSetup asks) and a
 * cancel button; each starts the system's camera or gallery (request code 99) and hands the picture on as a
 * PickResult. Its views are built in code; the buttons' row and the gallery button take the app's ids named
 * "container" and "gallery" where the app's R has them.
 */
package com.vansuita.pickimage.dialog

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Bundle
import android.provider.MediaStore
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentActivity
import com.vansuita.pickimage.bean.PickResult
import com.vansuita.pickimage.bundle.PickSetup
import com.vansuita.pickimage.enums.EPickType
import com.vansuita.pickimage.listeners.IPickResult
import java.io.File
import java.io.IOException

open class PickImageDialog : DialogFragment() {

    private var onPickResult: IPickResult? = null

    private val setup: PickSetup
        get() = arguments?.getSerializable(SETUP_TAG) as? PickSetup ?: PickSetup()

    fun setOnPickResult(onPickResult: IPickResult) = apply { this.onPickResult = onPickResult }

    fun show(activity: FragmentActivity) = apply { show(activity.supportFragmentManager, SETUP_TAG) }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val context = inflater.context
        val setup = setup
        fun button(text: String, onClick: () -> Unit) = Button(context).apply {
            this.text = text
            setOnClickListener { onClick() }
        }
        val buttons = LinearLayout(context).apply {
            id = appId("container")
            if (EPickType.CAMERA in setup.pickTypes) addView(button(setup.cameraButtonText) { pick(Intent(MediaStore.ACTION_IMAGE_CAPTURE)) })
            if (EPickType.GALLERY in setup.pickTypes) addView(button(setup.galleryButtonText) {
                pick(Intent(Intent.ACTION_GET_CONTENT).setType("image/*"))
            }.apply { id = appId("gallery") })
        }
        return LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            addView(TextView(context).apply { text = setup.title })
            addView(buttons)
            addView(button(setup.cancelText) { dismiss() })
        }
    }

    private fun appId(name: String) = resources.getIdentifier(name, "id", requireContext().packageName)

    @Suppress("DEPRECATION")
    private fun pick(intent: Intent) = startActivityForResult(intent, REQUEST)

    /** The gallery answers with the picture's uri, the camera with a small bitmap, which is kept in a cache file. */
    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        @Suppress("DEPRECATION")
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode != REQUEST || resultCode != Activity.RESULT_OK) return
        val result = try {
            val uri = data?.data
            if (uri != null) {
                PickResult(uri, scaled(decode(uri)), EPickType.GALLERY, null)
            } else {
                val bitmap = data?.extras?.get("data") as? Bitmap ?: throw IOException("The camera returned no picture")
                val file = File(requireContext().cacheDir, "pickimage_camera.jpg")
                file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.JPEG, 100, it) }
                PickResult(Uri.fromFile(file), scaled(bitmap), EPickType.CAMERA, null)
            }
        } catch (e: Exception) {
            PickResult(null, null, null, e)
        }
        onPickResult?.onPickResult(result)
        dismissAllowingStateLoss()
    }

    private fun decode(uri: Uri) = requireContext().contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it) }
        ?: throw IOException("Not a picture: $uri")

    private fun scaled(bitmap: Bitmap): Bitmap {
        val scale = setup.maxSize.toFloat() / maxOf(bitmap.width, bitmap.height)
        if (setup.maxSize <= 0 || scale >= 1) return bitmap
        return Bitmap.createScaledBitmap(bitmap, (bitmap.width * scale).toInt(), (bitmap.height * scale).toInt(), true)
    }

    companion object {
        private const val SETUP_TAG = "SETUP_TAG"
        private const val REQUEST = 99

        @JvmStatic
        fun build(setup: PickSetup) = PickImageDialog().apply {
            arguments = Bundle().apply { putSerializable(SETUP_TAG, setup) }
        }
    }
}
