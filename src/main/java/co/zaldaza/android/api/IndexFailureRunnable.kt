/*
 * Holds a response and its callback so a Runnable can deliver it later.
 */
package co.zaldaza.android.api

internal class IndexFailureRunnable(
        private val apiResponse: APIResponse<Any?>,
        private val callback: ((response: APIResponse<Any?>) -> Unit)
) : Runnable {
    override fun run() {
        callback(apiResponse)
    }
}
