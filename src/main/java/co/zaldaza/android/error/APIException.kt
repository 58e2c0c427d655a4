/*
 * Wraps a failed API call with its status code, raw response text and underlying cause.
 */
package co.zaldaza.android.error

class APIException(
    val error: Exception?,
    val statusCode: Int,
    val rawString: String?,
    message: String?
) : Exception(message)
