/*
 * Captures a response and callback together so run() can deliver the response later.
 */
package co.zaldaza.android.api

class GetAgreementResponseRunnable(
        private val apiResponse: APIResponse<*>,
        private val callback: (APIResponse<*>) -> Unit
) : Runnable {

    override fun run() {
        callback(apiResponse)
    }
}
