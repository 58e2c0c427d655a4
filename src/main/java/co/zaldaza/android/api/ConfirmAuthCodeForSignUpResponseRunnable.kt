/*
 * Defers delivery of an API response: the constructor captures response and callback, and run()
 * invokes the callback with it.
 */
package co.zaldaza.android.api

class ConfirmAuthCodeForSignUpResponseRunnable(
        private val apiResponse: APIResponse<*>,
        private val callback: (APIResponse<*>) -> Unit
) : Runnable {

    override fun run() {
        callback(apiResponse)
    }
}
