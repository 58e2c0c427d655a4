/*
 * Serializable web app arguments: host type, OTP flag defaulting to true, empty default path.
 */
package co.zaldaza.android.lib.webview

import co.zaldaza.android.view.webhome.WebAppHostType

import java.io.Serializable

data class WebAppArg(var hostType: WebAppHostType?, var withOtp: Boolean = true, var path : String = "") : Serializable
