/*
 * Wraps a response as a function returning its string form for logging.
 */
package co.zaldaza.android.api

class AddHouseCallbackFailureLog(private val apiResponse: APIResponse<*>): () -> String {
    override operator fun invoke(): String = "$apiResponse"
}
