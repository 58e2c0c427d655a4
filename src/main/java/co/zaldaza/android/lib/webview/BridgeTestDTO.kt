/*
 * Wraps one nullable Boolean, so the flag can be true, false or unset.
 */
package co.zaldaza.android.lib.webview

import java.io.Serializable

data class BridgeTestDTO(var isOn : Boolean?) : Serializable
