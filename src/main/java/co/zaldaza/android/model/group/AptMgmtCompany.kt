/*
 * Serializable management-company record carrying only a nullable logo path.
 */
package co.zaldaza.android.model.group

import java.io.Serializable

class AptMgmtCompany : Serializable {
    var logoPath: String? = null
}
