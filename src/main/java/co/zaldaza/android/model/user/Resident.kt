/*
 * Resident profile with an optional phone and image URL, and every field publicly mutable.
 */
package co.zaldaza.android.model.user

import java.io.Serializable

class Resident : Serializable {
    var phone: String? = null
    var profileImageURL: String? = null
    var registration = false

    var realName = ""
}
