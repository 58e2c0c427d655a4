/*
 * Stages of a request. Description maps each stage to its Korean display label through an
 * exhaustive when.
 */
package co.zaldaza.android.model.board

enum class RequestStatus {

    Requested, Processing, Resolved;

    val description: String
        get() {
            return when (this) {
                Requested -> "접수"
                Processing -> "진행"
                Resolved -> "완료"
            }
        }
}
