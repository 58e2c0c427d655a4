/*
 * Runnable that defers handing one captured response to its callback until run.
 */
package co.zaldaza.android.api

internal class SignUpResponseRunnable(private val apiResponse: APIResponse<Any?>, private val callback: (APIResponse<Any?>) -> Unit) : Runnable {
  override fun run() {
    callback(apiResponse)
  }
}
