/*
 * Lazily builds a log message from the response's string form when invoked.
 */
package co.zaldaza.android.api

internal class PostLogsFailureLogMessage(
        private val apiResponse: APIResponse<Any?>
) : () -> Any? {
    override fun invoke(): Any? {
        return apiResponse.toString()
    }
}
