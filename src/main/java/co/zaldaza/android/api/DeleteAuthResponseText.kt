/*
 * Turns the stored response into text on demand via its string form.
 */
package co.zaldaza.android.api

class DeleteAuthResponseText(private val apiResponse: APIResponse<*>) : () -> String {
    override fun invoke() = "$apiResponse"
}
