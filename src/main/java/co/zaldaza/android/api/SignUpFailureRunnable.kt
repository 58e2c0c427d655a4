/*
 * Runnable that delivers one captured response to its callback when run.
 */
package co.zaldaza.android.api

internal class SignUpFailureRunnable(private val apiResponse: APIResponse<Any?>, private val callback: (APIResponse<Any?>) -> Unit) : Runnable {
  override fun run() {
    callback(apiResponse)
  }
}
