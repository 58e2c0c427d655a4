/*
 * Log message supplier that renders the held response through its toString.
 */
package co.zaldaza.android.api

internal class UploadFileResponseLogMessage(private val apiResponse: APIResponse<Any?>) : () -> Any {
  override fun invoke(): Any {
    return apiResponse.toString()
  }
}
