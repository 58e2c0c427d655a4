/*
 * Runs a pre-processing step, then the caller's callback, on the same captured response in that
 * order.
 */
package co.zaldaza.android.api

internal class WrapCallbackFailureRunnable(private val preProcessCallback: (APIResponse<Any?>) -> Unit, private val apiResponse: APIResponse<Any?>, private val callback: (APIResponse<Any?>) -> Unit) : Runnable {
  override fun run() {
    preProcessCallback(apiResponse)
    callback(apiResponse)
  }
}
