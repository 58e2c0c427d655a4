/*
 * Stand-in for com.esafirm.imagepicker.features' registerImagePicker and ImagePickerConfig builder (esafirm image
 * picker), which the registry does not serve: only the members the app calls. The library's picker screen is not
 * rebuilt: the launcher opens the system gallery (or whatever answers the intent, such as a test) and hands back
 * the images it returns, at most the config's limit; a cancel hands back none.
 */
package com.esafirm.imagepicker.features

import android.app.Activity
import android.content.Context
import android.content.Intent
import androidx.activity.ComponentActivity
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContract
import com.esafirm.imagepicker.model.Image

fun ImagePickerConfig(block: ImagePickerConfig.() -> Unit) = ImagePickerConfig().apply(block)

fun ComponentActivity.registerImagePicker(callback: (List<Image>) -> Unit): ActivityResultLauncher<ImagePickerConfig> =
    registerForActivityResult(PickImages()) { callback(it) }

private class PickImages : ActivityResultContract<ImagePickerConfig, List<Image>>() {
    private var limit = 0

    override fun createIntent(context: Context, input: ImagePickerConfig): Intent {
        limit = input.limit
        return Intent(Intent.ACTION_GET_CONTENT).setType("image/*").addCategory(Intent.CATEGORY_OPENABLE)
            .putExtra(Intent.EXTRA_ALLOW_MULTIPLE, limit != 1)
    }

    override fun parseResult(resultCode: Int, intent: Intent?): List<Image> {
        if (resultCode != Activity.RESULT_OK || intent == null) return emptyList()
        val clip = intent.clipData
        val uris = if (clip != null) (0 until clip.itemCount).map { clip.getItemAt(it).uri } else listOfNotNull(intent.data)
        return uris.take(if (limit > 0) limit else uris.size).map { Image(it) }
    }
}
