/*
 * Gives the response's string form only when invoked, not at construction.
 */
package co.zaldaza.android.api

class GetAptResponseText(private val apiResponse: APIResponse<*>) : () -> String {
    override fun invoke() = "$apiResponse"
}
