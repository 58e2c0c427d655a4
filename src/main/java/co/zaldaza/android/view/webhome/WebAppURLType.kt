package co.zaldaza.android.view.webhome

/**
 * Pairs each screen kind with a path string. Several kinds share an empty path, so the path alone
 * cannot tell them apart.
 */
enum class WebAppURLType(val path: String) {
    Default(""),
    Onboarding("/onboarding"),
    SignUp("/apt-search"),
    SignUpOnLoginVC("/sign-up"),
    Unauthorized("/sign-up/pending"),
    PatrolIdle(""),
    PatrolDutyNoti(""),
    PatrolLocalNoti(""),
    PatrolNFC(""),
    FromURL(""),
}
