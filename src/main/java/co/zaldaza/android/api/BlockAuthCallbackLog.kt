/*
 * Wraps a response as a function returning its string form for logging.
 */
package co.zaldaza.android.api

class BlockAuthCallbackLog(private val apiResponse: APIResponse<*>): () -> String {
    override operator fun invoke(): String = "$apiResponse"
}
