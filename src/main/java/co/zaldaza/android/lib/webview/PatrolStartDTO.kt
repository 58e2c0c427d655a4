/*
 * Serializable patrol start data: patrol, user and expiry minutes, plus optional spots.
 */
package co.zaldaza.android.lib.webview

import java.io.Serializable

data class PatrolStartDTO(
    var patrolId: Int?,
    val spotList: List<Spot>? = null,
    var userId: Int?,
    var expireMinute: Int?
) : Serializable
