/*
 * Serializable agreement entry with type, display name, link, optional flag and agreed state, all
 * nullable.
 */
package co.zaldaza.android.model.etc

import java.io.Serializable

class Agreement : Serializable {
    var agreementId: Int? = null
    var agreementType: String? = null
    var displayName: String? = null
    var optional: Boolean? = null
    var link: String? = null
    var agreed: Boolean? = null


}
