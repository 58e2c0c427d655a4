/*
 * Serializable pair of nullable id and password strings.
 */
package co.zaldaza.android.lib.webview

import java.io.Serializable

data class SignUpCompletedDTO(var id: String?, var password: String?) : Serializable
