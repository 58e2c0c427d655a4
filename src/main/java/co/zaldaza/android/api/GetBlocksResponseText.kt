/*
 * Returns the stored response's string form, computed lazily on each call.
 */
package co.zaldaza.android.api

class GetBlocksResponseText(private val apiResponse: APIResponse<*>) : () -> String {
    override fun invoke() = "$apiResponse"
}
