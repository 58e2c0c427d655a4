/*
 * A FileProvider subclass that adds nothing of its own, so it can be registered as a separate
 * content provider.
 */
package co.zaldaza.android.lib

import androidx.core.content.FileProvider

class PickImageProvider: FileProvider()
