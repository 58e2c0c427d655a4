/*
 * Produces the response as text through string templating, on each invocation.
 */
package co.zaldaza.android.api

class GetBillResponseText(private val apiResponse: APIResponse<*>) : () -> String {
    override fun invoke() = "$apiResponse"
}
