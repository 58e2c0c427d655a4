/*
 * Pairs a Spot with a JalNFC tag, but both fields are always null.
 */
package co.zaldaza.android.util

import co.zaldaza.android.lib.webview.Spot

class NFCAndSpot {
    val spot : Spot? = null
    val nfcTag : JalNFC? = null
}
