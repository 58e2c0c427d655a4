/*
 * Returns the response rendered as a string, computed each time it is called.
 */
package co.zaldaza.android.api

class ConfirmAuthCodeForSignUpResponseText(private val apiResponse: APIResponse<*>) : () -> String {
    override fun invoke() = "$apiResponse"
}
