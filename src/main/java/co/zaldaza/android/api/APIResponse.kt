/*
 * Carries the outcome of one HTTP call: its status, raw body text, any exception, parsed result
 * and headers.
 */
package co.zaldaza.android.api

import co.zaldaza.android.error.APIException
import java.io.Serializable
import okhttp3.Headers

class APIResponse<out E>(
    val statusCode: Int = 0,
    val rawString: String? = null,
    val error: Exception? = null,
    val result: E? = null,
    val headers: Headers? = null
) : Serializable {
    /**
     * Only status codes 1 to 299 count as success, so the default 0 and the -1 set on parse
     * failures both read as failed.
     */
    fun isSuccess(): Boolean = statusCode in 1..299
    @get:JvmName("getIsSuccess") val isSuccess: Boolean get() = isSuccess()

    override fun toString(): String {
        return "APIResponse(statusCode=$statusCode, error=$error, result=$result,\nrawString=$rawString, )"
    }

    val apiException: APIException get() = APIException(error, statusCode, rawString, rawString)
}
