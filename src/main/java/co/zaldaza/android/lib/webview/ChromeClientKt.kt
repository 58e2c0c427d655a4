@file:JvmName("ChromeClientKt")

package co.zaldaza.android.lib.webview

/**
 * Request code used by openFileChooser's startActivityForResult.
 */
const val OPEN_FILE_CHOOSER = 41
/**
 * Request code for the chooser started by popupPicker.
 */
const val SHOW_FILE_CHOOSER = 50
