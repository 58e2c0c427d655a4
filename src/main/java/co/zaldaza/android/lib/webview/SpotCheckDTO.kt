/*
 * Serializable spot id held as a non-null String, unlike the nullable Long id elsewhere.
 */
package co.zaldaza.android.lib.webview

import java.io.Serializable

data class SpotCheckDTO(val spotId: String) : Serializable
