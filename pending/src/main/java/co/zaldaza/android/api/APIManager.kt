package co.zaldaza.android.api

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.widget.Toast

import co.zaldaza.android.API_ENDPOINT
import co.zaldaza.android.error.APIException
import co.zaldaza.android.lib.AppPref
import co.zaldaza.android.lib.PrefKeys
import co.zaldaza.android.lib.StandAloneAppPref
import co.zaldaza.android.model.IndexResponse
import co.zaldaza.android.model.etc.AppVersion
import co.zaldaza.android.model.user.User
import co.zaldaza.android.view.login.LoginActivity

import com.fasterxml.jackson.module.kotlin.readValue

import java.io.File
import java.io.IOException
import java.net.URLEncoder
import java.util.concurrent.TimeUnit

import mu.KLogger
import mu.KotlinLogging

import okhttp3.Call
import okhttp3.Callback
import okhttp3.FormBody
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.Response

class APIManager(val context: Context) {
    internal val log: KLogger = KotlinLogging.logger {}

    private val pref = AppPref(context)
    private val saPref: StandAloneAppPref = StandAloneAppPref(context)

    companion object {
        // One client is shared by every APIManager so connections and threads are pooled. Connect,
        // write and read each time out after 30 seconds.
        val client: OkHttpClient = OkHttpClient.Builder()
            .connectTimeout(30, TimeUnit.SECONDS)
            .writeTimeout(30, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .build()

        // OkHttp calls back on its own threads, so results meant for the UI are posted through
        // this main-looper handler.
        internal val uiThreadHandler = Handler(Looper.getMainLooper())
    }

    // region request function

    private fun request(
        url: String,
        type: Method,
        payload: String = "",
        headers: Map<String, String>? = null,
        contentType: JalMediaType,
        callback: Callback
    ): Call? {
        // the health check lives outside of the versioned API path
        val httpUrlParsed = (if (url == "/health") "$API_ENDPOINT$url" else "$API_ENDPOINT/v1$url").toHttpUrlOrNull()
        // Fails with a NullPointerException if API_ENDPOINT plus the path is not a valid http(s)
        // URL.
        val requestBuilder = httpUrlParsed!!.newBuilder()

        val mediaType = "application/json; charset=utf-8".toMediaTypeOrNull()

        // The body is always JSON. The contentType argument is not read here.
        return request(
            type,
            requestBuilder,
            RequestBody.create(mediaType, payload),
            headers = headers,
            callback = callback
        )
    }

    private fun request(
        url: String,
        type: Method,
        parameters: Map<String, Any?>? = null,
        headers: Map<String, String>? = null,
        file: File? = null,
        callback: Callback
    ): Call? {
        // the health check lives outside of the versioned API path
        val httpUrlParsed = (if (url == "/health") "$API_ENDPOINT$url" else "$API_ENDPOINT/v1$url").toHttpUrlOrNull()
        val requestBuilder = httpUrlParsed!!.newBuilder()

        // GET and DELETE send parameters as query strings with no body. When a file is given for
        // other methods, it is sent as multipart, and this check comes before the POST/PUT form
        // branch. Entries with null values are skipped in every branch. Methods other than GET,
        // DELETE, POST or PUT with no file get a null body.
        val requestBody: RequestBody? = when {
            type == Method.GET || type == Method.DELETE -> {
                parameters?.forEach {
                    val value = it.value ?: return@forEach
                    requestBuilder.addQueryParameter(it.key, value.toString())
                }
                null
            }
            file != null -> {
                MultipartBody.Builder().apply {
                    parameters?.forEach {
                        val value = it.value ?: return@forEach
                        addFormDataPart(it.key, value.toString())
                    }
                }.setType(MultipartBody.FORM)
                    .addFormDataPart(
                        "file",
                        URLEncoder.encode(file.name, "utf-8"),
                        file.asRequestBody("*/*".toMediaTypeOrNull())
                    )
                    .build()
            }
            type == Method.POST || type == Method.PUT -> {
                val formBuilder = FormBody.Builder()
                parameters?.forEach {
                    val value = it.value ?: return@forEach
                    formBuilder.add(it.key, value.toString())
                }
                formBuilder.build()
            }
            else -> null
        }

        return request(
            type,
            requestBuilder,
            requestBody,
            headers = headers,
            file = file,
            callback = callback
        )
    }

    private fun request(
        method: Method,
        httpBuilder: HttpUrl.Builder,
        requestBody: RequestBody?,
        headers: Map<String, String>? = null,
        file: File? = null,
        callback: Callback
    ): Call? {

        val requestBuilder = Request.Builder()
            .url(httpBuilder.build())
            .method(method.name, requestBody)
        headers?.forEach {
            requestBuilder.addHeader(it.key, it.value)
        }

        // The token saved by index() and login() from their x-auth-token response header is sent
        // back on every request. When nothing is stored, the header is left off.
        val accessToken = pref.getString(PrefKeys.accessToken, null)
        accessToken?.let {
            requestBuilder.addHeader("x-auth-token", it)
        }

        val deviceToken = pref.getString(PrefKeys.deviceToken, null)
        deviceToken?.let {
            requestBuilder.addHeader("x-device-token", it)
        }

        requestBuilder.addHeader("device-uuid", saPref.uuid())
        requestBuilder.addHeader("device-type", "Android")
        requestBuilder.addHeader("p", "android_google")
        // These device headers go on every request. The tokens, by contrast, are added only when
        // stored.
        requestBuilder.addHeader("__includeUnauthorized", "true")
        try {
            // If the package lookup fails, the "v" header is left off and the request is still
            // sent.
            val version = context.packageManager.getPackageInfo(context.packageName, 0).versionName
            log.info { "version: $version" }
            requestBuilder.addHeader("v", version)
        } catch (e: PackageManager.NameNotFoundException) {
            e.printStackTrace()
        }
        val request = requestBuilder.build()
        val call = client.newCall(request)
        call.enqueue(callback)
        return call
    }

    /**
     * The function is inline and reified so that mapper.readValue can recover T at runtime.
     * Otherwise the generic type would be erased.
     */
    private inline fun <reified T> wrapCallback(
        runOnUIThread: Boolean = true,
        crossinline callback: (APIResponse<T>) -> Unit,
        crossinline preProcessCallback: (APIResponse<T>) -> Unit
    ): Callback =
            object : Callback {
                override fun onResponse(call: Call, response: Response) {
                    // The body is read once and closed by use. A missing body becomes "", which
                    // fails JSON mapping for 2xx codes and yields status -1.
                    val bytes = response.body?.use { it.string() } ?: ""

                    // Only codes 1..399 are parsed into T. A body that fails to parse is reported
                    // with status -1 and the exception, and basicErrorHandling shows its mapping
                    // toast for -1. Codes of 400 and up keep the raw body with a null object.
                    val apiResponse = if (response.code in 1..399)
                        try {
                            APIResponse<T>(
                                response.code,
                                bytes,
                                null,
                                mapper.readValue(bytes),
                                response.headers
                            )
                        } catch (e: Exception) {
                            log.error(e.message, e)
                            APIResponse<T>(
                                    -1,
                                    bytes,
                                    e,
                                    null,
                                    response.headers
                            )
                        }
                    else
                        APIResponse<T>(
                            response.code,
                            bytes,
                            null,
                            null,
                            response.headers
                        )

                    log.info { "response: $apiResponse" }

                    // preProcessCallback runs on the OkHttp worker thread before the callback is
                    // posted. Work done here, such as storing tokens, is therefore finished before
                    // the caller sees the response.
                    preProcessCallback(apiResponse)

                    if (runOnUIThread) uiThreadHandler.post { callback(apiResponse) }
                    else callback(apiResponse)
                }

                // Transport failures (no connection, timeout) are reported with status 0, a null
                // body and no headers. basicErrorHandling treats 0 as the network error case.
                override fun onFailure(call: Call, e: IOException) {
                    val response = APIResponse<T>(
                        0,
                        null,
                        e,
                        null,
                        null
                    )
                    log.error { "failure: $response" }
                    if (runOnUIThread) uiThreadHandler.post { callback(response) }
                    else callback(response)
                }
            }

    /**
     * Success responses pass the raw body through as the result object. No JSON mapping is done,
     * so status -1 never comes from here.
     */
    private fun wrapStringCallback(
        runOnUIThread: Boolean = true,
        callback: (APIResponse<String>) -> Unit,
        preProcessCallback: (APIResponse<String>) -> Unit = {}
    ): Callback =
            object : Callback {
                override fun onResponse(call: Call, response: Response) {
                    val bytes = response.body?.use { it.string() } ?: ""
                    val apiResponse = if (response.code in 1..399)
                        APIResponse<String>(
                            response.code,
                            bytes,
                            null,
                            bytes,
                            response.headers
                        )
                    else
                        APIResponse<String>(
                            response.code,
                            bytes,
                            null,
                            null,
                            response.headers
                        )
                    preProcessCallback(apiResponse)

                    if (runOnUIThread) uiThreadHandler.post { callback(apiResponse) }
                    else callback(apiResponse)
                }

                override fun onFailure(call: Call, e: IOException) {
                    val response = APIResponse<String>(
                        0,
                        null,
                        e,
                        null,
                        null
                    )
                    if (runOnUIThread) uiThreadHandler.post { callback(response) }
                    else callback(response)
                }
            }

    /**
     * This applies the same status-to-result rules as wrapCallback, for callbacks written by hand.
     */
    private inline fun <reified T> defaultOnResponseHandling(response: Response): APIResponse<T> {
        val bytes = response.body?.use { it.string() } ?: ""
        return if (response.code in 1..399)
            try {
                APIResponse<T>(
                    response.code,
                    bytes,
                    null,
                    mapper.readValue(bytes),
                    response.headers
                )
            } catch (e: Exception) {
                log.error(e.message, e)
                APIResponse<T>(
                        -1,
                        bytes,
                        e,
                        null,
                        response.headers
                )
            }
        else
            APIResponse<T>(
                response.code,
                bytes,
                null,
                null,
                response.headers
            )
    }

    private fun defaultStringOnResponseHandling(response: Response): APIResponse<String> {
        val bytes = response.body?.use { it.string() } ?: ""
        return if (response.code in 1..399)
            APIResponse<String>(
                response.code,
                bytes,
                null,
                bytes,
                response.headers
            )
        else
            APIResponse<String>(
                response.code,
                bytes,
                null,
                null,
                response.headers
            )
    }

    // endregion

    // region error handling

    fun <T> basicErrorHandling(context: Context, response: APIResponse<T>, handle401: Boolean = true): Int? =
        basicErrorHandling<T>(context, response.getAPIException(), handle401)

    // Returns null when the error was handled here, otherwise the status code left to the caller.
    fun <T> basicErrorHandling(context: Context, exception: APIException, handle401: Boolean = true): Int? {
        // A known status shows its message on the main thread and returns null. An unlisted status
        // is returned for the caller to handle.
        when (exception.statusCode) {
            -1 -> uiThreadHandler.post {
                Toast.makeText(context, "\ub370\uc774\ud130 \ub9e4\ud551\uc2e4\ud328.", Toast.LENGTH_SHORT).show()
            }
            0 -> uiThreadHandler.post {
                Toast.makeText(
                    context,
                    "\ub124\ud2b8\uc6cc\ud06c \uc5d0\ub7ec\uc785\ub2c8\ub2e4. \ub124\ud2b8\uc6cc\ud06c \uc0c1\ud0dc\ub97c \ud655\uc778\ud574\uc8fc\uc138\uc694.",
                    Toast.LENGTH_SHORT
                ).show()
            }
            400 -> uiThreadHandler.post {
                Toast.makeText(context, "\uc798\ubabb\ub41c \uc694\uccad\uc785\ub2c8\ub2e4", Toast.LENGTH_SHORT).show()
            }
            // With handle401 false, the status is returned untouched so the caller can handle it
            // itself. Otherwise the stored user and access token are cleared first, so the next
            // request goes out without x-auth-token. The login screen then starts in a fresh task.
            401 -> {
                if (!handle401) return 401
                pref.remove(PrefKeys.me)
                pref.remove(PrefKeys.accessToken)
                uiThreadHandler.post {
                    Toast.makeText(context, "\ub2e4\uc2dc \ub85c\uadf8\uc778\uc774 \ud544\uc694\ud569\ub2c8\ub2e4", Toast.LENGTH_SHORT).show()
                    val intent = Intent(context, LoginActivity::class.java)
                    intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                    context.startActivity(intent)
                }
            }
            // Unlike the other cases this runs without uiThreadHandler.post, so it must be called
            // on the main thread. It parses the error body as AppVersion and opens its updateLink.
            // An empty or unparsable body makes readValue throw out of this method.
            426 -> {
                Toast.makeText(context, "\uc571 \uc5c5\ub370\uc774\ud2b8\uac00 \ud544\uc694\ud569\ub2c8\ub2e4.", Toast.LENGTH_SHORT).show()
                val version = mapper.readValue<AppVersion>(exception.rawString ?: "")
                val intent = Intent(Intent.ACTION_VIEW, Uri.parse(version.updateLink))
                intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                context.startActivity(intent)
            }
            in 500..504 -> uiThreadHandler.post {
                Toast.makeText(
                    context,
                    "\uc11c\ubc84\uc5d0\ub7ec\uac00 \ubc1c\uc0dd\ud588\uc2b5\ub2c8\ub2e4. \uc7a0\uc2dc \ud6c4 \ub2e4\uc2dc \uc2dc\ub3c4\ud574\uc8fc\uc138\uc694.",
                    Toast.LENGTH_SHORT
                ).show()
            }
            else -> return exception.statusCode
        }
        return null
    }

    // endregion

    // region api functions

    fun test(runOnUIThread: Boolean = true, callback: (APIResponse<String>) -> Unit) =
        request("/health", Method.GET, callback = wrapStringCallback(runOnUIThread, callback))

    fun index(callback: (APIResponse<APIObject<IndexResponse>>) -> Unit) =
            request("/index", Method.GET, callback = object : Callback {
                override fun onResponse(call: Call, response: Response) {
                    val result = defaultOnResponseHandling<APIObject<IndexResponse>>(response)

                    log.info { "response: $result" }

                    // Any parsed or error response that carries x-auth-token replaces the stored
                    // access token, whatever the status code.
                    result.headers?.get("x-auth-token")?.let { pref.put(PrefKeys.accessToken, it) }

                    // This is fixed to true, so results always reach the callback on the main
                    // thread.
                    val runOnUIThread = true
                    if (runOnUIThread) uiThreadHandler.post { callback(result) }
                    else callback(result)
                }

                override fun onFailure(call: Call, e: IOException) {
                    val response = APIResponse<APIObject<IndexResponse>>(
                            0,
                            null,
                            e,
                            null,
                            null
                    )
                    log.error { "failure: $response" }
                    val runOnUIThread = true
                    if (runOnUIThread) uiThreadHandler.post { callback(response) }
                    else callback(response)
                }
            })

    fun otp(callback: (APIResponse<String>) -> Unit) =
            request("/otp", Method.GET, callback = wrapStringCallback(
                true,
                callback
            ))

    fun login(phone: String, passwd: String, callback: (APIResponse<APIObject<User>>) -> Unit) =
            request("/users/login", Method.POST, mapOf("phone" to phone, "passwd" to passwd), callback = object : Callback {
                override fun onResponse(call: Call, response: Response) {

                    val bytes = response.body?.use { it.string() } ?: ""

                    val result =
                            if (response.code in 1..399)
                                try {
                                    APIResponse<APIObject<User>>(
                                        response.code,
                                        bytes,
                                        null,
                                        mapper.readValue(bytes),
                                        response.headers
                                    )
                                } catch (e: Exception) {
                                    log.error(e.message, e)
                                    APIResponse<APIObject<User>>(
                                            -1,
                                            bytes,
                                            e,
                                            null,
                                            response.headers
                                    )
                                }
                            else
                                APIResponse<APIObject<User>>(
                                    response.code,
                                    bytes,
                                    null,
                                    null,
                                    response.headers
                                )

                    log.info { "response: $result" }

                    // The token and the user are saved only when the response carries a user id. A
                    // 2xx/3xx reply without a user leaves the stored login untouched.
                    result.apiObject?.let {
                        if (it.user?.id == null) return@let

                        result.headers?.get("x-auth-token")?.let {
                            pref.put(PrefKeys.accessToken, it)
                        }

                        pref.put(PrefKeys.me, mapper.writeValueAsString(result.apiObject.user))
                    }

                    val runOnUIThread = true
                    if (runOnUIThread) uiThreadHandler.post { callback(result) }
                    else callback(result)
                }

                override fun onFailure(call: Call, e: IOException) {
                    val response = APIResponse<APIObject<User>>(
                            0,
                            null,
                            e,
                            null,
                            null
                    )
                    log.error { "failure: $response" }
                    val runOnUIThread = true
                    if (runOnUIThread) uiThreadHandler.post { callback(response) }
                    else callback(response)
                }
            })

    fun logout(callback: (APIResponse<String>) -> Unit) =
            request("/users/logout", Method.GET, callback = wrapStringCallback(true, callback))

}
