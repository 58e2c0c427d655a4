/*
 * Represents one user authority tied to an optional Apt, Block and House. The helpers format the
 * home address and check access levels. check picks the required level by type, and a level of -2
 * marks an uncertified user.
 */
package co.zaldaza.android.model.user

import co.zaldaza.android.model.group.Apt
import co.zaldaza.android.model.group.Block
import co.zaldaza.android.model.group.House

class UserAuthorities {
    var type: AuthorityType? = null
    var apt: Apt? = null
    var block: Block? = null
    var house: House? = null
    var id = 0
    var level: Int? = 0
    var title: String? = null
    var permissions: List<PermissionType>? = null
    var permissionBits: String? = null

    /**
     * Each present part is added after a space with its suffix. Example: apt "A", block "101" and
     * house "202" give "A 101동 202호". Without an apt, the result starts with a space.
     */
    fun homeName(): String {
        var name: String = apt?.name ?: ""
        block?.name?.let { bName ->
            name = "$name ${bName}동"
        }
        house?.name?.let { hName ->
            name = "$name ${hName}호"
        }
        return name
    }

    /**
     * Works like homeName without the apt, so a non-empty result starts with a space. With no
     * block or house, it returns an empty string.
     */
    fun shortHomename(): String {
        var name = ""
        block?.name?.let { bName ->
            name = " ${bName}동"
        }
        house?.name?.let { hName ->
            name= "$name ${hName}호"
        }
        return name
    }

    /**
     * Admin always passes. Resident and Manager compare the matching requirement against their
     * level, reading a null level as -1. Any other type, including null, fails. Example: a
     * Resident at level 2 needing 3 gets false.
     */
    fun check(requiredResidentLevel: Int, requiredManagerLevel: Int): Boolean {
        var result = false
        if (type == AuthorityType.Admin) {
            result = true
        } else if (type == AuthorityType.Resident) {
            val userLevel = level ?: -1
            result = requiredResidentLevel <= userLevel
        } else if (type == AuthorityType.Manager) {
            val userLevel = level ?: -1
            result = requiredManagerLevel <= userLevel
        }
        return result
    }
    fun isCommerceOnly() : Boolean{
        // A null apt or a null type gives false.
        return apt?.type == "Commerce"
    }

    // 미인증 사용자 레벨은 -2
    val isUncertifiedUser: Boolean get() {
        return level == -2
    }
}
