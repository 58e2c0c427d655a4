/*
 * Defines the save-image contract that MSManager implements for okio sources.
 */
package co.zaldaza.android.util

import okio.BufferedSource

interface MSManagerImpl {
    fun saveImage(bufferedSource: BufferedSource?)
}
