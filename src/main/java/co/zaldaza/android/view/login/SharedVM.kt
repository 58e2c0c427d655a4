package co.zaldaza.android.view.login

/**
 * The values SignUpActivity carries between sign-up steps: SignUpNP4InfoFragment's input is kept
 * here while the user goes back to pick another house, and the steps fill their views from it when
 * they show again.
 */
class SharedVM {
    /**
     * Null means the step has not stored a value yet; the Booleans are nullable so unanswered
     * differs from false.
     */
    var aptName: String? = null
    var realName: String? = null
    var nickName: String? = null
    var passwd: String? = null
    var marketingAgreement: Boolean? = null
    var houseHolder: Boolean? = null
    var owner: Boolean? = null
}
