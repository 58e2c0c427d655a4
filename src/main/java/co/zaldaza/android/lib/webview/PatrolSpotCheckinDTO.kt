/*
 * Serializable holder for one spot id, null unless set.
 */
package co.zaldaza.android.lib.webview

import java.io.Serializable

data class PatrolSpotCheckinDTO(var spotId: Long? = null) : Serializable
