/*
 * Bundles a nullable user with an apartment id and name; ignoreAuthList defaults to false, and
 * serializing needs the User to be Serializable or null.
 */
package co.zaldaza.android.lib.webview

import co.zaldaza.android.model.user.User
import java.io.Serializable

data class ChangeAuthDTO(var user : User?, var aptId : Int?, var aptName : String?,
    var ignoreAuthList: Boolean = false) : Serializable
