/*
 * Lazily yields the response's string representation, recomputed on every call.
 */
package co.zaldaza.android.api

class GetAgreementResponseText(private val apiResponse: APIResponse<*>) : () -> String {
    override fun invoke() = "$apiResponse"
}
