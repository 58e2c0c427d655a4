/*
 * Serializable user model whose userAuthorities list is split by selectedAuthId into one selected
 * authority and the rest. Both of those getters return null when userAuthorities is null.
 * hasB2BAuth scans the same list.
 */
package co.zaldaza.android.model.user

import java.io.Serializable

class User : Serializable {
    var id: Int? = null
    var nickName = ""
    var realName = ""
    var profileImageURL: String? = null
    var notificationCount = 0
    var messageCount = 0
    var pushNotification = false

    var marketingRequested = true
    var marketingAgreement = false

    var selectedAuthId: Int? = null
    var userAuthorities: List<UserAuthorities>? = null

    var selectedAptId = 0

    // 현재 선택된 권한
    val selectedAuth: UserAuthorities? get() {
        var selected: UserAuthorities? = null
        userAuthorities?.let { authorities ->
            selected = authorities.filter {
                it.id == selectedAuthId
            }.getOrNull(0)
        }
        return selected
    }

    /**
     * With a null selectedAuthId this returns the whole list, and if ids are duplicated every
     * matching entry is dropped.
     */
    val unSelectedAuth: List<UserAuthorities>? get() {
        var selected: List<UserAuthorities>? = null
        userAuthorities?.let { authorities ->
            selected = authorities.filter {
                it.id != selectedAuthId
            }
        }
        return selected
    }

    fun hasB2BAuth() : Boolean{
        var hasB2BAuth = false
        userAuthorities?.let { authorities ->
            for (auth  in authorities) {
                // Null permissions count as an empty list, so that authority is neither a Guard
                // nor a GuardTeamManager.
                val isGuard = (auth.permissions ?: emptyList()).contains(PermissionType.Guard)
                val isGuardTeamManager = (auth.permissions ?: emptyList()).contains(PermissionType.GuardTeamManager)
                val isResident = auth.type == AuthorityType.Resident
                // This reduces to isGuard || isGuardTeamManager || not Resident, and a null type
                // counts as not Resident. Example: a lone Resident with no permissions gives
                // false, while any Manager authority gives true.
                if(isGuard || !(!isGuardTeamManager && isResident)){
                    hasB2BAuth = true
                    break
                }

            }
        }
        return hasB2BAuth
    }
}
