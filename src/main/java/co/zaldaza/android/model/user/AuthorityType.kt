/*
 * Six authority types, each with a Korean label; UserAuthorities.type holds one of them.
 */
package co.zaldaza.android.model.user

enum class AuthorityType(val desc: String) {
    Resident("입주민"),
    Manager("관리소직원"),
    Admin("관리자"),
    BusinessPartner("커머스매니저"),
    Director("위탁관리회사"),
    ElectionCommittee("선거관리위원회")
}
