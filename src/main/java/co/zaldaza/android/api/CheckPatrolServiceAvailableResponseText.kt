/*
 * Produces the response's text through string templating, evaluated only when invoked.
 */
package co.zaldaza.android.api

class CheckPatrolServiceAvailableResponseText(private val apiResponse: APIResponse<*>) : () -> String {
    override fun invoke() = "$apiResponse"
}
