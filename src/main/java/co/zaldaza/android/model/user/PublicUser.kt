/*
 * Minimal user view with an editable nickName and an authId that only the class can set.
 */
package co.zaldaza.android.model.user

import java.io.Serializable

class PublicUser : Serializable {
    var nickName = ""
    var authId: Int? = null
        private set
}
