/*
 * Supplies the response's string form lazily, building it only on each invocation.
 */
package co.zaldaza.android.api

class ChangeStatusPostResponseText(private val apiResponse: APIResponse<*>) : () -> String {
    override fun invoke() = "$apiResponse"
}
