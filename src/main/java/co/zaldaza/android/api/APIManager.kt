/*
 * Sends the app's HTTP calls through one shared OkHttp client and turns each reply into an
 * APIResponse, which it hands to a lambda the caller supplies. Each public endpoint method passes
 * a path, a Method and optional parameters, raw JSON or a file to one of two request overloads.
 * These resolve the URL and choose the body, and both end in a third overload that adds auth,
 * device and version headers from preferences and enqueues the call. On reply, the body is read
 * once and parsed with the top-level Jackson mapper only for statuses 1..399. Any x-auth-token
 * header is written back to preferences for later requests, and most results are posted to the
 * main looper. Callers can then pass a failed APIResponse to basicErrorHandling, which shows a
 * toast, sends the user to LoginActivity or opens an update link, and returns the codes it leaves
 * unhandled.
 */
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
import co.zaldaza.android.api.Method.GET
import co.zaldaza.android.api.Method.POST
import co.zaldaza.android.model.Commerce
import co.zaldaza.android.model.board.Board
import co.zaldaza.android.model.board.Comment
import co.zaldaza.android.model.board.CommentStatus
import co.zaldaza.android.model.board.Post
import co.zaldaza.android.model.board.PostStatus
import co.zaldaza.android.model.board.RequestStatus
import co.zaldaza.android.model.etc.Agreement
import co.zaldaza.android.model.etc.HotPostPeriod
import co.zaldaza.android.model.etc.Image
import co.zaldaza.android.model.etc.Vendor
import co.zaldaza.android.model.etc.VendorClassification
import co.zaldaza.android.model.group.Apt
import co.zaldaza.android.model.group.Bill
import co.zaldaza.android.model.group.Block
import co.zaldaza.android.model.group.House
import co.zaldaza.android.model.group.HouseDetail
import co.zaldaza.android.model.inhome.MarketDetail
import co.zaldaza.android.model.msg.Message
import co.zaldaza.android.model.msg.Notification
import co.zaldaza.android.model.patrol.PatrolLogResponse
import co.zaldaza.android.model.patrol.PatrolServiceAvailable
import co.zaldaza.android.model.survey.Survey
import co.zaldaza.android.model.user.PublicUser
import co.zaldaza.android.model.user.Resident
import co.zaldaza.android.model.weather.Weather
import co.zaldaza.android.util.NFCAndSpot
import co.zaldaza.android.util.patrol.log.PatrolServerLog
import co.zaldaza.android.util.patrol.log.Ryan
import co.zaldaza.android.view.board.common.CommentSortType

import com.fasterxml.jackson.core.type.TypeReference
import com.fasterxml.jackson.databind.DeserializationFeature
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.module.kotlin.registerKotlinModule
import com.fasterxml.jackson.module.kotlin.readValue

import java.io.File
import java.io.IOException
import java.net.URLEncoder
import java.text.SimpleDateFormat
import java.util.Date
import java.util.TimeZone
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

/**
 * Keeps no per-call state in fields: each endpoint method builds a fresh request and callback. The
 * context is used for preferences, the package version lookup, toasts and starting activities.
 */
class APIManager(val context: Context) {
    /**
     * Per-instance logger used by every response and failure callback. The lambda forms only build
     * their message text when that log level is enabled.
     */
    internal val log: KLogger = KotlinLogging.logger {}

    /**
     * Source of the access and device tokens read into every request's headers. Every completed
     * response writes a refreshed x-auth-token back here, so the next request sends it.
     */
    internal val pref = AppPref(context)
    /**
     * Supplies the device-uuid header value that goes out on every request, whether or not a user
     * is logged in.
     */
    private val saPref: StandAloneAppPref = StandAloneAppPref(context)

    companion object {
        // Shared by every APIManager instance, so all calls reuse one connection pool and one
        // dispatcher. Each of the three timeouts applies to its own phase, so a call can take
        // longer than 30 seconds in total without failing.
        val client: OkHttpClient = OkHttpClient.Builder()
            .connectTimeout(30, TimeUnit.SECONDS)
            .writeTimeout(30, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .build()

        // Main-looper handler that moves callback invocations off OkHttp's worker threads onto the
        // UI thread. basicErrorHandling also uses it to show toasts and start the login screen
        // from any thread.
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
        // Example: "/index" resolves to API_ENDPOINT followed by "/v1/index", while "/health" gets
        // no version segment. If the joined text is not a valid http or https URL, toHttpUrlOrNull
        // returns null and the !! throws on the caller's thread before anything is enqueued.
        val requestBuilder = httpUrlParsed!!.newBuilder()

        // Every raw-string payload goes out labelled as UTF-8 JSON. The callers shown serialize
        // their object with mapper.writeValueAsString before calling.
        val mediaType = "application/json; charset=utf-8".toMediaTypeOrNull()

        // The body is attached whatever the method is. OkHttp rejects a body on GET, so this
        // overload only suits methods that allow one, as the POST callers shown use it.
        return request(
            type,
            requestBuilder,
            RequestBody.create(mediaType, payload),
            headers = headers,
            callback = callback
        )
    }

    /**
     * Parameter-map overload used by most endpoints. Null map values are skipped in every branch,
     * and each kept value is sent as its toString(). Booleans therefore become "true" or "false",
     * numbers their decimal text, and enums whatever their toString() returns.
     */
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
        // Same URL rule as the raw-payload overload, so a malformed endpoint path makes the !!
        // throw before any body is built.
        val requestBuilder = httpUrlParsed!!.newBuilder()

        // The branches are tried in order, so GET and DELETE take precedence over the file check.
        // A file passed with either of those methods is not sent, and a PUT with a file goes out
        // as multipart just like a POST.
        val requestBody: RequestBody? = when {
            type == Method.GET || type == Method.DELETE -> {
                // HttpUrl percent-encodes each query name and value. Example: mapOf("page" to 2,
                // "categoryId" to null) yields only ?page=2, and an empty string still appears as
                // a name with an empty value.
                parameters?.forEach {
                    val value = it.value ?: return@forEach
                    requestBuilder.addQueryParameter(it.key, value.toString())
                }
                // OkHttp requires a null body for GET, and here DELETE gets none either. Any data
                // for a DELETE, such as a password, therefore ends up in the query string.
                null
            }
            file != null -> {
                MultipartBody.Builder().apply {
                    // The text parameters become plain form-data parts before the file part, with
                    // nulls skipped as in the other branches.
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
            // Without a file, POST and PUT send an application/x-www-form-urlencoded body. A null
            // or empty parameter map still yields an empty form body instead of none, and OkHttp
            // needs that, since it rejects a POST or PUT without a body.
            type == Method.POST || type == Method.PUT -> {
                val formBuilder = FormBody.Builder()
                parameters?.forEach {
                    val value = it.value ?: return@forEach
                    // Example: mapOf("text" to "hi there", "parentId" to "3") becomes
                    // text=hi+there&parentId=3, with each name and value form-encoded by OkHttp.
                    formBuilder.add(it.key, value.toString())
                }
                formBuilder.build()
            }
            else -> null
        }

        // Hands the resolved URL and chosen body to the overload that adds the shared headers and
        // enqueues the call.
        return request(
            type,
            requestBuilder,
            requestBody,
            headers = headers,
            file = file,
            callback = callback
        )
    }

    /**
     * Final step shared by both request overloads: it sets headers, enqueues the call
     * asynchronously and returns at once. The callback therefore always fires later, on an OkHttp
     * worker thread.
     */
    private fun request(
        method: Method,
        httpBuilder: HttpUrl.Builder,
        requestBody: RequestBody?,
        headers: Map<String, String>? = null,
        file: File? = null,
        callback: Callback
    ): Call? {

        // The method name must be an HTTP verb OkHttp accepts, and OkHttp checks it against the
        // body: GET with a body, or POST or PUT without one, throws here.
        val requestBuilder = Request.Builder()
            .url(httpBuilder.build())
            .method(method.name, requestBody)
        // Caller headers are added first. addHeader appends rather than replaces, so a caller
        // header with one of the names set below is sent twice.
        headers?.forEach {
            requestBuilder.addHeader(it.key, it.value)
        }

        // Read fresh for every request, so a token saved from the previous response is used by the
        // next call. With no stored token, as before login, the header is left out.
        pref.getString(PrefKeys.accessToken, null)?.let {
            requestBuilder.addHeader("x-auth-token", it)
        }

        // Left out when no device token has been stored in preferences.
        pref.getString(PrefKeys.deviceToken, null)?.let {
            requestBuilder.addHeader("x-device-token", it)
        }

        // This header and the three fixed headers that follow are sent on every call, logged in or
        // not.
        requestBuilder.addHeader("device-uuid", saPref.uuid())
        requestBuilder.addHeader("device-type", "Android")
        requestBuilder.addHeader("p", "android_google")
        requestBuilder.addHeader("__includeUnauthorized", "true")
        try {
            // The package version is looked up on each call, and the result is also written to the
            // info log.
            val version = context.packageManager.getPackageInfo(context.packageName, 0).versionName
            log.info { "version: $version" }
            requestBuilder.addHeader("v", version)
        } catch (e: PackageManager.NameNotFoundException) {
            // If the package lookup fails, only the stack trace is printed. The request still goes
            // out, just without the v header.
            e.printStackTrace()
        }
        // enqueue runs the call on OkHttp's dispatcher threads. Callbacks therefore must not touch
        // views unless they post to the main looper, which most endpoint callbacks do.
        val call = client.newCall(requestBuilder.build())
        call.enqueue(callback)
        // The Call is never null here, although the type allows it. Callers can keep it to cancel
        // the call, and OkHttp then reports an IOException to onFailure.
        return call
    }

    /**
     * The function is inline and reified so that the TypeReference keeps T at runtime for
     * mapper.readValue. ApiCallback saves a refreshed x-auth-token from every response, then runs
     * preProcessCallback before callback.
     */
    private inline fun <reified T> wrapCallback(
        runOnUIThread: Boolean = true,
        noinline callback: (APIResponse<T>) -> Unit,
        noinline preProcessCallback: (APIResponse<T>) -> Unit = {}
    ): Callback = ApiCallback(this, runOnUIThread, preProcessCallback, callback, object : TypeReference<T>() {})

    /**
     * Success responses pass the raw body through as the result object. No JSON mapping is done,
     * so status -1 never comes from here. StringApiCallback saves a refreshed x-auth-token from
     * every response.
     */
    private fun wrapStringCallback(
        runOnUIThread: Boolean = true,
        callback: (APIResponse<String>) -> Unit,
        preProcessCallback: (APIResponse<String>) -> Unit = {}
    ): Callback = StringApiCallback(this, runOnUIThread, preProcessCallback, callback)

    /**
     * Reads the body exactly once and closes it, and treats a missing body as an empty string.
     * Example: a 204 with no body reaches readValue with "", which Jackson rejects, so the result
     * becomes status -1 with the exception kept.
     */
    private inline fun <reified T> defaultOnResponseHandling(response: Response): APIResponse<T> {
        val bytes = response.body?.use { it.string() } ?: ""
        // Only statuses 1..399 are parsed. For 400 and above the raw text is kept for error
        // handling, but no result object is built.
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
                // The parse failure is logged with its stack trace. The original HTTP status is
                // replaced by -1, and only the raw body and headers remain for diagnosis.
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

    /**
     * String counterpart of the typed handler: the body itself is the result for 1..399, so an
     * empty 204 body is a success with result "", not a failure. For 400 and above the body is
     * kept only as raw text, and no result is set.
     */
    internal fun defaultStringOnResponseHandling(response: Response): APIResponse<String> {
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
        basicErrorHandling(context, response.apiException, handle401)

    // Returns null when the error was handled here, otherwise the status code left to the caller.
    fun basicErrorHandling(context: Context, exception: APIException, handle401: Boolean = true): Int? {
        // Examples: 400 shows a toast and returns null, and 503 falls in 500..504 and does the
        // same. 404 and 505 match no case and are returned for the caller to handle.
        when (exception.statusCode) {
            -1 -> uiThreadHandler.post {
                // Each toast is posted to the main looper, so these cases work even when called
                // from a worker thread.
                Toast.makeText(context, "\ub370\uc774\ud130 \ub9e4\ud551\uc2e4\ud328.", Toast.LENGTH_SHORT).show()
            }
            // A transport failure or a cancelled call ends here, because the onFailure paths build
            // their response with status 0.
            0 -> uiThreadHandler.post {
                Toast.makeText(
                    context,
                    "\ub124\ud2b8\uc6cc\ud06c \uc5d0\ub7ec\uc785\ub2c8\ub2e4. \ub124\ud2b8\uc6cc\ud06c \uc0c1\ud0dc\ub97c \ud655\uc778\ud574\uc8fc\uc138\uc694.",
                    Toast.LENGTH_SHORT
                ).show()
            }
            // A plain 400 only gets a toast. The raw body with the server's details stays with the
            // caller, who is told only that the error was handled.
            400 -> uiThreadHandler.post {
                Toast.makeText(context, "\uc798\ubabb\ub41c \uc694\uccad\uc785\ub2c8\ub2e4", Toast.LENGTH_SHORT).show()
            }
            // Unless the caller opts out, a 401 logs the user out locally before sending them to
            // the login screen.
            401 -> {
                // With handle401 false, nothing is cleared or shown, and the caller gets 401 back
                // to handle itself.
                if (!handle401) return 401
                // The cached user and the access token are both removed before the post, so any
                // request enqueued after this point goes out without x-auth-token.
                pref.remove(PrefKeys.me)
                pref.remove(PrefKeys.accessToken)
                uiThreadHandler.post {
                    Toast.makeText(context, "\ub2e4\uc2dc \ub85c\uadf8\uc778\uc774 \ud544\uc694\ud569\ub2c8\ub2e4", Toast.LENGTH_SHORT).show()
                    // NEW_TASK is needed when context is not an Activity. CLEAR_TASK then removes
                    // every screen in that task, so the back button cannot return to a logged-in
                    // screen.
                    val intent = Intent(context, LoginActivity::class.java)
                    intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                    context.startActivity(intent)
                }
            }
            // Unlike the other cases, this block is not posted and runs on the caller's thread. It
            // needs a main-thread caller, such as one running inside a callback this class posted
            // to the main looper.
            426 -> {
                Toast.makeText(context, "\uc571 \uc5c5\ub370\uc774\ud2b8\uac00 \ud544\uc694\ud569\ub2c8\ub2e4.", Toast.LENGTH_SHORT).show()
                // The raw error body is read as an AppVersion JSON, and a null raw body is parsed
                // as an empty string. Any exception from readValue propagates out of this method
                // after the toast has been queued.
                val version = mapper.readValue<AppVersion>(exception.rawString ?: "")
                // The update link is opened with ACTION_VIEW in a new, cleared task, so whichever
                // app handles that URI comes to the front.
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
        // Every matched case ends here, including 401 with handle401 true. Codes -1 and 0 always
        // end here as well.
        return null
    }

    // endregion

    // region api functions

    fun test(runOnUIThread: Boolean = true, callback: (APIResponse<String>) -> Unit) =
        request("/health", Method.GET, callback = wrapStringCallback(runOnUIThread, callback))

    /**
     * Builds its callback inline around defaultOnResponseHandling, which gives the same typed
     * parsing and token saving as the other endpoints. The result is always posted to the main
     * looper.
     */
    fun index(callback: (APIResponse<APIObject<IndexResponse>>) -> Unit) =
            request("/index", Method.GET, callback = object : Callback {
                // Runs on an OkHttp worker thread: parsing and token saving happen here, before
                // the hand-off.
                override fun onResponse(call: Call, response: Response) {
                    // Parsed as APIObject<IndexResponse>. A body that does not fit becomes status
                    // -1 instead of throwing out of the callback.
                    val result = defaultOnResponseHandling<APIObject<IndexResponse>>(response)

                    log.info { "response: $result" }

                    // Saved before the callback runs, so a request started by the callback already
                    // carries the refreshed token.
                    result.headers?.get("x-auth-token")?.let { pref.put(PrefKeys.accessToken, it) }

                    // Fixed to true, so both this callback and onFailure always post to the main
                    // looper.
                    val runOnUIThread = true
                    if (runOnUIThread) uiThreadHandler.post { callback(result) }
                    else callback(result)
                }

                // Reached on connection errors, timeouts or cancellation. With no body and no
                // headers there is no token to save.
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

    /**
     * GET with no parameters. The raw body is passed through as a string and is not parsed.
     */
    fun otp(callback: (APIResponse<String>) -> Unit) =
            request("/otp", Method.GET, callback = wrapStringCallback(
                true,
                callback
            ))

    // LoginCallback saves the token and, on success, the user as PrefKeys.me.
    @Suppress("UNCHECKED_CAST")
    fun login(phone: String, passwd: String, callback: (APIResponse<APIObject<User>>) -> Unit) =
            request("/users/login", Method.POST, mapOf("phone" to phone, "passwd" to passwd), callback = LoginCallback(this, true, callback as (APIResponse<Any?>) -> Unit, this))

    /**
     * A plain GET with no parameters. The reply comes back as raw text.
     */
    fun logout(callback: (APIResponse<String>) -> Unit) =
            request("/users/logout", Method.GET, callback = wrapStringCallback(true, callback))

/**
 * Each call below repeats the same response handling and differs only in path, query and the type
 * the body is parsed into.
 */
    //user
    fun userMe(callback: (APIResponse<APIObject<User>>) -> Unit){
        // No query, no body and no file. UserMeCallback also keeps the returned user as PrefKeys.me.
        @Suppress("UNCHECKED_CAST")
        request("/users/me", Method.GET, null, null, null, UserMeCallback(this, true, callback as (APIResponse<Any?>) -> Unit, this))
    }

    /**
     * Lists all boards with no query parameters. A success body must parse as APIList<Board>.
     */
    fun getBoards(callback: (APIResponse<APIList<Board>>) -> Unit){
        request("/boards", Method.GET, null, null, null, object : Callback {
            override fun onResponse(call: Call, response: Response) {
                // use closes the response whether or not it has a body. string() can only be
                // called once, so every later step works from bodyString.
                val bodyString  = response.body.use { body -> body?.string() ?: "" }
                // Example: a 200 with malformed JSON goes to the catch and is delivered as status
                // -1 with the exception, while a 404 skips parsing and keeps its HTTP code.
                val res: APIResponse<APIList<Board>> = if(response.code in 1..399){ //try parse
                    try{
                        val body    = mapper.readValue(bodyString, object : TypeReference<APIList<Board>>() {})
                        APIResponse(response.code, bodyString, result = body, headers = response.headers)
                    }catch (error: Exception){
                        log.error(error.message, error)
                        APIResponse(-1, bodyString, error, headers = response.headers)
                    }

                }else{ //can not parse error.
                    APIResponse(response.code, bodyString, headers = response.headers)
                }
                log.info { res.toString() }
                // Any completed response, failed or not, may carry a new token. It is saved before
                // the callback so that follow-up calls use it.
                res.headers?.get("x-auth-token")?.let { token -> pref.put(PrefKeys.accessToken, token) }
                // The callback always runs on the main thread, after this worker-thread method has
                // returned.
                uiThreadHandler.post { callback.invoke(res) }
            }

            override fun onFailure(call: Call, e: IOException) {
                // Only the status and the exception are given, since a transport failure has no
                // headers to read a token from.
                val res = APIResponse<APIList<Board>>(0, error = e)
                log.error { res.toString() }
                uiThreadHandler.post { callback.invoke(res) }
            }

        })
    }

    /**
     * Same handling as the board list, but the path carries the board id and the body is a single
     * APIObject.
     */
    fun getBoard(id: Int, callback: (APIResponse<APIObject<Board>>) -> Unit){
        request("/boards/$id", Method.GET, null, null, null, object : Callback {
            override fun onResponse(call: Call, response: Response) {
                val bodyString  = response.body.use { body -> body?.string() ?: "" }
                // Statuses 1 through 399 are parsed. 0 never comes from a completed exchange, so
                // it stays reserved for onFailure.
                val res: APIResponse<APIObject<Board>> = if(response.code in 1..399){ //try parse
                    try{
                        val body    = mapper.readValue(bodyString, object : TypeReference<APIObject<Board>>() {})
                        APIResponse(response.code, bodyString, result = body, headers = response.headers)
                    }catch (error: Exception){
                        log.error(error.message, error)
                        // The HTTP status is replaced by -1, so basicErrorHandling shows its
                        // mapping-failure toast instead of treating the reply as a success.
                        APIResponse(-1, bodyString, error, headers = response.headers)
                    }

                }else{ //can not parse error.
                    APIResponse(response.code, bodyString, headers = response.headers)
                }
                log.info { res.toString() }
                res.headers?.get("x-auth-token")?.let { token -> pref.put(PrefKeys.accessToken, token) }
                // Posting keeps the callback off OkHttp's thread, so it may update views directly.
                uiThreadHandler.post { callback.invoke(res) }
            }

            override fun onFailure(call: Call, e: IOException) {
                // Status 0 leads basicErrorHandling to show its network-error toast.
                val res = APIResponse<APIObject<Board>>(0, error = e)
                log.error { res.toString() }
                uiThreadHandler.post { callback.invoke(res) }
            }

        })
    }

    /**
     * Fetches one page of messages, with page sent as ?page=N in decimal.
     */
    fun getMessage(page: Int, callback: (APIResponse<APIPage<Message>>) -> Unit){
        request("/messages", Method.GET, mapOf("page" to page), null, null, object : Callback {
            override fun onResponse(call: Call, response: Response) {
                val bodyString  = response.body.use { body -> body?.string() ?: "" }
                val res: APIResponse<APIPage<Message>> = if(response.code in 1..399){ //try parse
                    try{
                        // APIPage wraps the requested page. The shared mapper ignores unknown JSON
                        // fields, so extra server fields do not cause -1.
                        val body    = mapper.readValue(bodyString, object : TypeReference<APIPage<Message>>() {})
                        APIResponse(response.code, bodyString, result = body, headers = response.headers)
                    }catch (error: Exception){
                        log.error(error.message, error)
                        APIResponse(-1, bodyString, error, headers = response.headers)
                    }

                }else{ //can not parse error.
                    APIResponse(response.code, bodyString, headers = response.headers)
                }
                log.info { res.toString() }
                // Token refresh happens on every completed reply, including 4xx and 5xx ones.
                res.headers?.get("x-auth-token")?.let { token -> pref.put(PrefKeys.accessToken, token) }
                uiThreadHandler.post { callback.invoke(res) }
            }

            override fun onFailure(call: Call, e: IOException) {
                // The exception is kept on the response so the caller can inspect it. No body text
                // exists in this case.
                val res = APIResponse<APIPage<Message>>(0, error = e)
                log.error { res.toString() }
                uiThreadHandler.post { callback.invoke(res) }
            }

        })
    }

    /**
     * Notifications use the same page query as messages, but on their own path.
     */
    fun getNotification(page: Int, callback: (APIResponse<APIPage<Notification>>) -> Unit){
        request("/notifications", Method.GET, mapOf("page" to page), null, null, object : Callback {
            override fun onResponse(call: Call, response: Response) {
                val bodyString  = response.body.use { body -> body?.string() ?: "" }
                val res: APIResponse<APIPage<Notification>> = if(response.code in 1..399){ //try parse
                    try{
                        // Any enum value in the reply that the mapper does not know is read as
                        // null rather than failing the parse, because of
                        // READ_UNKNOWN_ENUM_VALUES_AS_NULL.
                        val body    = mapper.readValue(bodyString, object : TypeReference<APIPage<Notification>>() {})
                        APIResponse(response.code, bodyString, result = body, headers = response.headers)
                    }catch (error: Exception){
                        log.error(error.message, error)
                        APIResponse(-1, bodyString, error, headers = response.headers)
                    }

                }else{ //can not parse error.
                    APIResponse(response.code, bodyString, headers = response.headers)
                }
                log.info { res.toString() }
                res.headers?.get("x-auth-token")?.let { token -> pref.put(PrefKeys.accessToken, token) }
                uiThreadHandler.post { callback.invoke(res) }
            }

            override fun onFailure(call: Call, e: IOException) {
                // Built like the other transport failures, with status 0 and the IOException.
                val res = APIResponse<APIPage<Notification>>(0, error = e)
                log.error { res.toString() }
                uiThreadHandler.post { callback.invoke(res) }
            }

        })
    }

    /**
     * With nextPage null, no query is sent at all. Otherwise the date goes out as requestDate.
     */
    fun getHotPostsForScroll(nextPage: Date? = null, callback: (APIResponse<APIList<Post>>) -> Unit){
        // The pattern gives eight digits, year then month then day, with no separators. It uses
        // the device's default time zone, not the mapper's fixed zone, so one instant can give
        // different days on devices set to different zones.
        val query = if (nextPage != null) {
            mapOf(
                "requestDate" to SimpleDateFormat("yyyyMMdd").format(nextPage)
            )
        } else null
        // The query map may be null, which the request overload treats the same as an empty map.
        request("/boards/hot/posts/all", Method.GET, query, null, null, object : Callback {
            override fun onResponse(call: Call, response: Response) {
                val bodyString  = response.body.use { body -> body?.string() ?: "" }
                val res: APIResponse<APIList<Post>> = if(response.code in 1..399){ //try parse
                    try{
                        // The reply is a plain list of posts, not a page object.
                        val body    = mapper.readValue(bodyString, object : TypeReference<APIList<Post>>() {})
                        APIResponse(response.code, bodyString, result = body, headers = response.headers)
                    }catch (error: Exception){
                        log.error(error.message, error)
                        APIResponse(-1, bodyString, error, headers = response.headers)
                    }

                }else{ //can not parse error.
                    APIResponse(response.code, bodyString, headers = response.headers)
                }
                log.info { res.toString() }
                res.headers?.get("x-auth-token")?.let { token -> pref.put(PrefKeys.accessToken, token) }
                uiThreadHandler.post { callback.invoke(res) }
            }

            override fun onFailure(call: Call, e: IOException) {
                val res = APIResponse<APIList<Post>>(0, error = e)
                log.error { res.toString() }
                uiThreadHandler.post { callback.invoke(res) }
            }

        })
    }

    /**
     * Both query values are always present: getHotPosts() sends size=5 and the nameForAPI of
     * HotPostPeriod.Weekly.
     */
    fun getHotPosts(size: Int = 5, period: HotPostPeriod = HotPostPeriod.Weekly, callback: (APIResponse<APIList<Post>>) -> Unit){
        val query = mutableMapOf<String, Any?>()
        query["size"] = size
        // The period is sent as its nameForAPI property, not its enum name.
        query["period"] = period.nameForAPI
        request("/boards/hot/posts", Method.GET, query, null, null, object : Callback {
            override fun onResponse(call: Call, response: Response) {
                val bodyString  = response.body.use { body -> body?.string() ?: "" }
                val res: APIResponse<APIList<Post>> = if(response.code in 1..399){ //try parse
                    try{
                        // Parsed with the same APIList<Post> type as the scrolling variant.
                        val body    = mapper.readValue(bodyString, object : TypeReference<APIList<Post>>() {})
                        APIResponse(response.code, bodyString, result = body, headers = response.headers)
                    }catch (error: Exception){
                        log.error(error.message, error)
                        APIResponse(-1, bodyString, error, headers = response.headers)
                    }

                }else{ //can not parse error.
                    APIResponse(response.code, bodyString, headers = response.headers)
                }
                log.info { res.toString() }
                res.headers?.get("x-auth-token")?.let { token -> pref.put(PrefKeys.accessToken, token) }
                uiThreadHandler.post { callback.invoke(res) }
            }

            override fun onFailure(call: Call, e: IOException) {
                val res = APIResponse<APIList<Post>>(0, error = e)
                log.error { res.toString() }
                uiThreadHandler.post { callback.invoke(res) }
            }

        })
    }

    /**
     * 포스트 목록을 가져옵니다.
     */
    fun getPosts(id: Int, categoryId: Int?, query: String?, requestStatus: RequestStatus?, page: Int, callback: (APIResponse<APIPage<Post>>) -> Unit) {
        // Null filters are dropped from the query. Example: categoryId null, query "park",
        // requestStatus null and page 2 give ?page=2&query=park. When requestStatus is set, it is
        // sent as its toString() text.
        request("/boards/${id}/posts", Method.GET, mapOf("page" to page, "categoryId" to categoryId, "query" to query, "requestStatus" to requestStatus), callback = object : okhttp3.Callback {
            override fun onResponse(call: okhttp3.Call, response: okhttp3.Response) {
                // A missing body is treated as an empty string. On a 1..399 status that fails to
                // parse, so the reply becomes -1.
                val rb = response.body?.use { it.string() } ?: ""
                val data = if (response.code in 1..399) {
                    try {
                        val value = mapper.readValue(rb, object : TypeReference<APIPage<Post>>() {})
                        APIResponse(response.code, rb, null, value, response.headers)
                    } catch (e: Exception) {
                        log.error(e.message, e)
                        APIResponse(-1, rb, e, null, response.headers)
                    }
                } else {
                    APIResponse(response.code, rb, null, null, response.headers)
                }
                // Logs the mapped status and the parsed result, never the raw body.
                log.info { "Response(http=${data.statusCode}, data=${data.result})" }

                // Saved whether parsing succeeded or not, as long as the server sent the header.
                data.headers?.get("x-auth-token")?.let {
                    pref.put(PrefKeys.accessToken, it)
                }

                // The condition is constant, so delivery always goes through the main looper.
                if (true) {
                    uiThreadHandler.post { callback(data) }
                } else {
                    callback(data)
                }
            }

            override fun onFailure(call: okhttp3.Call, e: IOException) {
                // The positional arguments follow the order status, raw text, error, result,
                // headers, with only status and error filled in.
                val data = APIResponse<APIPage<Post>>(0, null, e, null, null)
                log.error { "Response(http=${data.statusCode}, error=${data.error})" }

                if (true) {
                    uiThreadHandler.post { callback(data) }
                } else {
                    callback(data)
                }
            }
        })
    }

    /**
     * 포스트 정보를 가져옵니다.
     */
    fun getPostDetail(id: Int, includeBoard: Boolean, callback: (APIResponse<APIObject<Post>>) -> Unit) {
        // includeBoard always appears in the query, as "true" or "false".
        request("/posts/${id}", Method.GET, mapOf("includeBoard" to includeBoard), callback = object : okhttp3.Callback {
            override fun onResponse(call: okhttp3.Call, response: okhttp3.Response) {
                val rb = response.body?.use { it.string() } ?: ""
                val data = if (response.code in 1..399) {
                    try {
                        // Parsed as a single Post wrapped in APIObject.
                        val value = mapper.readValue(rb, object : TypeReference<APIObject<Post>>() {})
                        APIResponse(response.code, rb, null, value, response.headers)
                    } catch (e: Exception) {
                        log.error(e.message, e)
                        APIResponse(-1, rb, e, null, response.headers)
                    }
                } else {
                    APIResponse(response.code, rb, null, null, response.headers)
                }
                log.info { "Response(http=${data.statusCode}, data=${data.result})" }

                data.headers?.get("x-auth-token")?.let {
                    pref.put(PrefKeys.accessToken, it)
                }

                if (true) {
                    uiThreadHandler.post { callback(data) }
                } else {
                    callback(data)
                }
            }

            override fun onFailure(call: okhttp3.Call, e: IOException) {
                val data = APIResponse<APIObject<Post>>(0, null, e, null, null)
                log.error { "Response(http=${data.statusCode}, error=${data.error})" }

                if (true) {
                    uiThreadHandler.post { callback(data) }
                } else {
                    callback(data)
                }
            }
        })
    }

    /**
     * 포스트 댓글 목록을 가져옵니다.
     */
    fun getComment(boardId: Int?, postId: Int, sortType: CommentSortType = CommentSortType.CreatedAtASC, lastCommentId: Int? = null, callback: (APIResponse<RelativePage<Comment>>) -> Unit) {
        // boardId is put into the path as it is, so a null boardId becomes the text "null" in the
        // URL. orderBy carries sortType.description, and the default is the description of
        // CreatedAtASC.
        request("/boards/${boardId}/posts/${postId}/comments", Method.GET, mutableMapOf("orderBy" to sortType.description).apply {
            // The map is inferred as String to String, which is why the id is converted with
            // toString(). Without lastCommentId, only orderBy is sent.
            if (lastCommentId != null) {
                this["lastCommentId"] = lastCommentId.toString()
            }
        }, callback = object : okhttp3.Callback {
            override fun onResponse(call: okhttp3.Call, response: okhttp3.Response) {
                val rb = response.body?.use { it.string() } ?: ""
                val data = if (response.code in 1..399) {
                    try {
                        // The reply type is RelativePage, which fits the lastCommentId cursor this
                        // method sends in place of a page number.
                        val value = mapper.readValue(rb, object : TypeReference<RelativePage<Comment>>() {})
                        APIResponse(response.code, rb, null, value, response.headers)
                    } catch (e: Exception) {
                        log.error(e.message, e)
                        APIResponse(-1, rb, e, null, response.headers)
                    }
                } else {
                    APIResponse(response.code, rb, null, null, response.headers)
                }
                log.info { "Response(http=${data.statusCode}, data=${data.result})" }

                data.headers?.get("x-auth-token")?.let {
                    pref.put(PrefKeys.accessToken, it)
                }

                if (true) {
                    uiThreadHandler.post { callback(data) }
                } else {
                    callback(data)
                }
            }

            override fun onFailure(call: okhttp3.Call, e: IOException) {
                val data = APIResponse<RelativePage<Comment>>(0, null, e, null, null)
                log.error { "Response(http=${data.statusCode}, error=${data.error})" }

                if (true) {
                    uiThreadHandler.post { callback(data) }
                } else {
                    callback(data)
                }
            }
        })
    }

    /**
     * 포스트 댓글을 작성합니다.
     */
    fun postComment(id: Int, parentId: Int?, file: File?, text: String, callback: (APIResponse<APIObject<Comment>>) -> Unit) {
        // With file null, this is a form POST of text and, when given, parentId. With a file it
        // becomes multipart, and the text fields travel as form-data parts beside the file.
        request("/posts/${id}/comments", Method.POST, mutableMapOf("text" to text).apply {
            if (parentId != null) {
                // A null parentId leaves the field out entirely.
                this["parentId"] = parentId.toString()
            }
        }, file = file, callback = object : okhttp3.Callback {
            override fun onResponse(call: okhttp3.Call, response: okhttp3.Response) {
                val rb = response.body?.use { it.string() } ?: ""
                val data = if (response.code in 1..399) {
                    try {
                        // A success body is the created comment, wrapped in APIObject.
                        val value = mapper.readValue(rb, object : TypeReference<APIObject<Comment>>() {})
                        APIResponse(response.code, rb, null, value, response.headers)
                    } catch (e: Exception) {
                        log.error(e.message, e)
                        APIResponse(-1, rb, e, null, response.headers)
                    }
                } else {
                    APIResponse(response.code, rb, null, null, response.headers)
                }
                log.info { "Response(http=${data.statusCode}, data=${data.result})" }

                data.headers?.get("x-auth-token")?.let {
                    pref.put(PrefKeys.accessToken, it)
                }

                if (true) {
                    uiThreadHandler.post { callback(data) }
                } else {
                    callback(data)
                }
            }

            // The callback still fires, with status 0, when the upload fails partway through.
            override fun onFailure(call: okhttp3.Call, e: IOException) {
                val data = APIResponse<APIObject<Comment>>(0, null, e, null, null)
                log.error { "Response(http=${data.statusCode}, error=${data.error})" }

                if (true) {
                    uiThreadHandler.post { callback(data) }
                } else {
                    callback(data)
                }
            }
        })
    }

    /**
     * 포스트 댓글을 수정합니다.
     * `isRemove`는 새 파일 없이 기존 파일을 지운 경우에만 true로 보냅니다.
     * commentId가 null이면 아무 요청도 보내지 않습니다.
     */
    fun modifyComment(postId: Int, commentId: Int?, text: String, newFile: File?, didRemoveFile: Boolean, callback: (APIResponse<APIObject<Comment>>) -> Unit) {
        // With a null commentId, no request is sent and the callback is never invoked, so a caller
        // waiting for a result must handle that case itself. A PUT with newFile goes out as
        // multipart, because the file case is checked before the POST and PUT form case.
        commentId?.let { commentId ->
            request("/posts/${postId}/comments/${commentId}", Method.PUT, mapOf("text" to text, "isRemove" to (newFile == null && didRemoveFile).toString()), file = newFile, callback = object : okhttp3.Callback {
                // On success the body is the edited comment as APIObject<Comment>.
                override fun onResponse(call: okhttp3.Call, response: okhttp3.Response) {
                    val rb = response.body?.use { it.string() } ?: ""
                    val data = if (response.code in 1..399) {
                        try {
                            val value = mapper.readValue(rb, object : TypeReference<APIObject<Comment>>() {})
                            APIResponse(response.code, rb, null, value, response.headers)
                        } catch (e: Exception) {
                            log.error(e.message, e)
                            APIResponse(-1, rb, e, null, response.headers)
                        }
                    } else {
                        APIResponse(response.code, rb, null, null, response.headers)
                    }
                    log.info { "Response(http=${data.statusCode}, data=${data.result})" }

                    data.headers?.get("x-auth-token")?.let {
                        pref.put(PrefKeys.accessToken, it)
                    }

                    if (true) {
                        uiThreadHandler.post { callback(data) }
                    } else {
                        callback(data)
                    }
                }

                override fun onFailure(call: okhttp3.Call, e: IOException) {
                    // Transport failure, delivered with status 0 on the main looper.
                    val data = APIResponse<APIObject<Comment>>(0, null, e, null, null)
                    log.error { "Response(http=${data.statusCode}, error=${data.error})" }

                    if (true) {
                        uiThreadHandler.post { callback(data) }
                    } else {
                        callback(data)
                    }
                }
            })
        }
    }

    /**
     * 업로드할 파일을 전송합니다.
     */
    fun uploadFile(id: Int, file: File?, callback: (APIResponse<APIObject<Image>>) -> Unit) {
        // No text parameters are sent. With a file this is a multipart POST holding only the file
        // part, and with file null it is an empty form POST.
        request("/boards/${id}/files", Method.POST, file = file, callback = object : okhttp3.Callback {
            override fun onResponse(call: okhttp3.Call, response: okhttp3.Response) {
                val rb = response.body?.use { it.string() } ?: ""
                val data = if (response.code in 1..399) {
                    try {
                        // The reply describes the stored upload as an APIObject<Image>.
                        val value = mapper.readValue(rb, object : TypeReference<APIObject<Image>>() {})
                        APIResponse(response.code, rb, null, value, response.headers)
                    } catch (e: Exception) {
                        log.error(e.message, e)
                        APIResponse(-1, rb, e, null, response.headers)
                    }
                } else {
                    APIResponse(response.code, rb, null, null, response.headers)
                }
                log.info { "Response(http=${data.statusCode}, data=${data.result})" }

                data.headers?.get("x-auth-token")?.let {
                    pref.put(PrefKeys.accessToken, it)
                }

                if (true) {
                    uiThreadHandler.post { callback(data) }
                } else {
                    callback(data)
                }
            }

            override fun onFailure(call: okhttp3.Call, e: IOException) {
                val data = APIResponse<APIObject<Image>>(0, null, e, null, null)
                log.error { "Response(http=${data.statusCode}, error=${data.error})" }

                if (true) {
                    uiThreadHandler.post { callback(data) }
                } else {
                    callback(data)
                }
            }
        })
    }

    /**
     * Retrieves a list of apartments
     * @param query part of apartment name
     * @param page page number for pagination
     */
    fun getApt(
        query: String,
        page: Int,
        callback: (APIResponse<APIPage<Apt>>) -> Unit
    ) {
        // size is fixed at 100 per page, while query and page come from the caller. An empty query
        // string is still sent, as query=, because only null values are dropped.
        request("/apt", GET,
            parameters = mapOf(
                "query" to query,
                "page" to page,
                "size" to 100
            ),
            callback = object : Callback {
                override fun onResponse(call: Call, response: Response) {
                    val body = response.body?.use { it.string() } ?: ""
                    val res =
                        if (response.code in 1..399) {
                            try {
                                APIResponse(
                                    statusCode = response.code,
                                    rawString = body,
                                    result = mapper
                                        .readValue(body, object : TypeReference<APIPage<Apt>>() {}),
                                    headers = response.headers
                                )
                            } catch (e: Exception) {
                                log.error(e.message, e)
                                APIResponse<APIPage<Apt>>(
                                    statusCode = -1, rawString = body, error = e,
                                    headers = response.headers
                                )
                            }
                        } else {
                            APIResponse(
                                statusCode = response.code, rawString = body,
                                headers = response.headers
                            )
                        }
                    // Only the status code is logged, not the parsed page.
                    log.info { "API response: ${res.statusCode}" }

                    // Refreshed token saved before the callback is dispatched.
                    res.headers?.get("x-auth-token")?.let { accessToken ->
                        pref.put(PrefKeys.accessToken, accessToken)
                    }

                    if (true) uiThreadHandler.post { callback(res) }
                    else callback(res)
                }
                override fun onFailure(call: Call, e: IOException) {
                    // Built with named arguments: only the status 0 and the exception are given.
                    val res = APIResponse<APIPage<Apt>>(statusCode = 0, error = e)
                    log.error { "API failure: ${res.error?.message}" }
                    if (true) uiThreadHandler.post { callback(res) }
                    else callback(res)
                }
            })
    }


    /**
     * Retrieves a list of blocks in a apt
     * @param aptId apartment ID
     */
    fun getBlocks(
        aptId: Int,
        callback: (APIResponse<APIList<Block>>) -> Unit
    ) {
        // The apartment id goes in the path. There are no query parameters and no body.
        request("/apt/$aptId/blocks", GET,
            callback = object : Callback {
                override fun onResponse(call: Call, response: Response) {
                    val body = response.body?.use { it.string() } ?: ""
                    val res =
                        if (response.code in 1..399) {
                            try {
                                APIResponse(
                                    statusCode = response.code,
                                    rawString = body,
                                    result = mapper
                                        .readValue(body, object : TypeReference<APIList<Block>>() {}),
                                    headers = response.headers
                                )
                            } catch (e: Exception) {
                                log.error(e.message, e)
                                APIResponse<APIList<Block>>(
                                    statusCode = -1, rawString = body, error = e,
                                    headers = response.headers
                                )
                            }
                        } else {
                            APIResponse(
                                statusCode = response.code, rawString = body,
                                headers = response.headers
                            )
                        }
                    log.info { "API response: ${res.statusCode}" }

                    res.headers?.get("x-auth-token")?.let { accessToken ->
                        pref.put(PrefKeys.accessToken, accessToken)
                    }

                    if (true) uiThreadHandler.post { callback(res) }
                    else callback(res)
                }
                override fun onFailure(call: Call, e: IOException) {
                    val res = APIResponse<APIList<Block>>(statusCode = 0, error = e)
                    log.error { "API failure: ${res.error?.message}" }
                    if (true) uiThreadHandler.post { callback(res) }
                    else callback(res)
                }
            })
    }


    /**
     * Retrieves a list of houses in a block
     * @param blockId block ID
     */
    fun getHouses(
        blockId: Int,
        callback: (APIResponse<APIList<House>>) -> Unit
    ) {
        // Houses are looked up by the block id in the path.
        request("/blocks/$blockId/houses", GET,
            callback = object : Callback {
                override fun onResponse(call: Call, response: Response) {
                    val body = response.body?.use { it.string() } ?: ""
                    val res =
                        if (response.code in 1..399) {
                            try {
                                APIResponse(
                                    statusCode = response.code,
                                    rawString = body,
                                    result = mapper
                                        .readValue(body, object : TypeReference<APIList<House>>() {}),
                                    headers = response.headers
                                )
                            } catch (e: Exception) {
                                log.error(e.message, e)
                                APIResponse<APIList<House>>(
                                    statusCode = -1, rawString = body, error = e,
                                    headers = response.headers
                                )
                            }
                        } else {
                            APIResponse(
                                statusCode = response.code, rawString = body,
                                headers = response.headers
                            )
                        }
                    log.info { "API response: ${res.statusCode}" }

                    res.headers?.get("x-auth-token")?.let { accessToken ->
                        pref.put(PrefKeys.accessToken, accessToken)
                    }

                    if (true) uiThreadHandler.post { callback(res) }
                    else callback(res)
                }
                override fun onFailure(call: Call, e: IOException) {
                    val res = APIResponse<APIList<House>>(statusCode = 0, error = e)
                    log.error { "API failure: ${res.error?.message}" }
                    if (true) uiThreadHandler.post { callback(res) }
                    else callback(res)
                }
            })
    }


    /**
     * Retrieves a list of house/apt info for current user (during sign-up)
     */
    fun getUserHouses(
        callback: (APIResponse<APIList<HouseDetail>>) -> Unit
    ) {
        // Takes no id. Besides the path, only the shared headers go to the server.
        request("/users/sign-up/houses", GET,
            callback = object : Callback {
                override fun onResponse(call: Call, response: Response) {
                    val body = response.body?.use { it.string() } ?: ""
                    val res =
                        if (response.code in 1..399) {
                            try {
                                APIResponse(
                                    statusCode = response.code,
                                    rawString = body,
                                    result = mapper
                                        .readValue(body, object : TypeReference<APIList<HouseDetail>>() {}),
                                    headers = response.headers
                                )
                            } catch (e: Exception) {
                                log.error(e.message, e)
                                APIResponse<APIList<HouseDetail>>(
                                    statusCode = -1, rawString = body, error = e,
                                    headers = response.headers
                                )
                            }
                        } else {
                            APIResponse(
                                statusCode = response.code, rawString = body,
                                headers = response.headers
                            )
                        }
                    log.info { "API response: ${res.statusCode}" }

                    res.headers?.get("x-auth-token")?.let { accessToken ->
                        pref.put(PrefKeys.accessToken, accessToken)
                    }

                    if (true) uiThreadHandler.post { callback(res) }
                    else callback(res)
                }
                override fun onFailure(call: Call, e: IOException) {
                    val res = APIResponse<APIList<HouseDetail>>(statusCode = 0, error = e)
                    log.error { "API failure: ${res.error?.message}" }
                    if (true) uiThreadHandler.post { callback(res) }
                    else callback(res)
                }
            })
    }


    /**
     * Requests a code sent to the given phone
     * @param type request type
     * @param phone phone number
     */
    fun phoneCodeRequest(
        type: String,
        phone: String,
        callback: (APIResponse<String>) -> Unit
    ) {
        // Sent as a form POST with phone and type. confirmCodeRequest uses the same path with GET,
        // so the method alone tells the two calls apart.
        request("/auth/phone", POST,
            parameters = mapOf("phone" to phone, "type" to type),
            callback = wrapStringCallback(true, callback))
    }


    /**
     * Confirms the code sent to the given phone
     * @param type request type
     * @param phone phone number
     * @param code received code
     */
    fun confirmCodeRequest(
        type: String,
        phone: String,
        code: String,
        callback: (APIResponse<String>) -> Unit
    ) {
        // A GET, so phone, type and code all go into the URL query instead of a body.
        request("/auth/phone", GET,
            parameters = mapOf("phone" to phone, "type" to type, "code" to code),
            callback = wrapStringCallback(true, callback))
    }


    /**
     * Request phone code validation for sign-up
     * @param phone phone number
     * @param realName user name
     */
    fun phoneValidationCheckForSignUp(
        phone: String,
        realName: String,
        callback: (APIResponse<String>) -> Unit
    ) {
        // Form POST of phone and realName. The raw reply text is passed back unparsed.
        request("/users/sign-up/validation", POST,
            parameters = mapOf("phone" to phone, "realName" to realName),
            callback = wrapStringCallback(true, callback))
    }


    /**
     * Resend phone code validation for sign-up
     */
    fun resendAuthCodeForSignUp(
        callback: (APIResponse<String>) -> Unit
    ) {
        // No parameters, so the POST carries an empty form body.
        request("/users/sign-up/validation/resend", POST,
            callback = wrapStringCallback(true, callback))
    }


    /**
     * Confirms auth code for sign-up
     * @param code auth code
     * @callback auth token & user's house/apt data
     */
    fun confirmAuthCodeForSignUp(
        code: String,
        callback: (APIResponse<APIList<HouseDetail>>) -> Unit
    ) {
        // The code is sent as authCode, and a success body is parsed as a list of HouseDetail.
        request("/users/sign-up/validation/confirm", POST,
            parameters = mapOf("authCode" to code),
            callback = object : Callback {
                override fun onResponse(call: Call, response: Response) {
                    val body = response.body?.use { it.string() } ?: ""
                    val res =
                        if (response.code in 1..399) {
                            try {
                                APIResponse(
                                    statusCode = response.code,
                                    rawString = body,
                                    result = mapper
                                        .readValue(body, object : TypeReference<APIList<HouseDetail>>() {}),
                                    headers = response.headers
                                )
                            } catch (e: Exception) {
                                log.error(e.message, e)
                                APIResponse<APIList<HouseDetail>>(
                                    statusCode = -1, rawString = body, error = e,
                                    headers = response.headers
                                )
                            }
                        } else {
                            APIResponse(
                                statusCode = response.code, rawString = body,
                                headers = response.headers
                            )
                        }
                    log.info { "API response: ${res.statusCode}" }

                    // Any x-auth-token in this reply's headers is stored here like any other. The
                    // callback itself only gets the house list, the raw text and the headers.
                    res.headers?.get("x-auth-token")?.let { accessToken ->
                        pref.put(PrefKeys.accessToken, accessToken)
                    }

                    if (true) uiThreadHandler.post { callback(res) }
                    else callback(res)
                }
                override fun onFailure(call: Call, e: IOException) {
                    val res = APIResponse<APIList<HouseDetail>>(statusCode = 0, error = e)
                    log.error { "API failure: ${res.error?.message}" }
                    if (true) uiThreadHandler.post { callback(res) }
                    else callback(res)
                }
            })
    }

	/**
	* 회원가입
	* @param realName    실명
	* @param nickName    사용자 닉네임
	* @param passwd    비밀번호
	* @param houseId    하우스 ID
	* @param marketingAgreement    마케팅 수신 동의
	* @param authorized    사생활 정책 및 서비스 이용동의 동의
	* @param houseHolder    세대주 여부
	* @param owner    집주인 여부
	* @param callback    콜백 함수
	*/
	 fun signUp(
		realName : String,
		nickName : String,
		passwd : String,
		houseId : Int,
		marketingAgreement : Boolean,
		authorized : Boolean,
		houseHolder : Boolean? = null,
		owner : Boolean? = null,
		callback : ((APIResponse<APIObject<User>>) -> Unit)
	) {
		// houseHolder and owner are dropped when null. Every other field is always sent, booleans
		// as "true" or "false" and houseId as decimal text.
		request("/users", Method.POST, mapOf(
			"realName" to realName,
			"passwd" to passwd,
			"nickName" to nickName,
			"houseId" to houseId,
			"authorized" to authorized,
			"marketingAgreement" to marketingAgreement,
			"houseHolder" to houseHolder,
			"owner" to owner
		), callback = object : Callback {
			override fun onResponse(call : Call, response : Response) {

				val content = response.body?.use { it.string() } ?: ""
				// The local response shadows the OkHttp parameter only after this declaration.
				// Inside the branches, response.code and response.headers still read the OkHttp
				// response; from the log call on, response means the APIResponse.
				val response = if (response.code > 0 && response.code < 400)
				{
					try
					{
						// Parsed as the created user in APIObject.
						val result = mapper.readValue(content, object : TypeReference<APIObject<User>>() {})
						APIResponse(
							statusCode = response.code,
							rawString = content,
							result = result,
							headers = response.headers
						)
					}
					catch (e : Exception)
					{
						log.error(e.message, e)
						APIResponse<APIObject<User>>(
							statusCode = -1,
							rawString = content,
							error = e,
							headers = response.headers
						)
					}
				}
				else
				{
					APIResponse<APIObject<User>>(
						statusCode = response.code,
						rawString = content,
						headers = response.headers
					)
				}

				// The whole APIResponse is logged through its toString().
				log.info { response }

				// 응답 헤더로 받은 새 토큰 저장
				response.headers?.get("x-auth-token")?.let {
					pref.put(PrefKeys.accessToken, it)
				}

				// Constant condition: the callback always goes through the main looper.
				if (true)
				{
					uiThreadHandler.post { callback(response) }
				}
				else
				{
					callback(response)
				}
			}

			override fun onFailure(call : Call, e : IOException) {
				// This local also shadows the onFailure parameters only by name. It carries status
				// 0 and the IOException.
				val response = APIResponse<APIObject<User>>(
					statusCode = 0,
					error = e
				)

				log.error { response }

				if (true)
				{
					uiThreadHandler.post { callback(response) }
				}
				else
				{
					callback(response)
				}
			}
		})
	}

	/**
	* 비밀번호 재설정
	* @param phone    전화번호
	* @param passwd    신규 비밀번호
	* @param code    인증번호
	* @param callback    콜백 함수
	*/
	 fun resetPassword(
		phone : String,
		passwd : String,
		code : String,
		callback : ((APIResponse<String>) -> Unit)
	) {
		// Form POST. deviceType is always "Android", the same as the device-type header.
		request("/users/password", Method.POST, mapOf(
			"phone" to phone,
			"code" to code,
			"passwd" to passwd,
			"deviceType" to "Android"
		), callback = wrapStringCallback(true, callback))
	}

	/**
	* 비밀번호 변경
	* @param passwd    신규 비밀번호
	* @param callback    콜백 함수
	*/
	 fun changePassword(
		passwd : String,
		callback : ((APIResponse<String>) -> Unit)
	) {
		// Only the new password is sent, as newPasswd, with PUT.
		request("/users/me/password", Method.PUT, mapOf(
			"newPasswd" to passwd
		), callback = wrapStringCallback(true, callback))
	}

	/**
	* 회원탈퇴
	* @param passwd    비밀번호
	* @param callback    콜백 함수
	*/
	 fun closeAccount(
		passwd : String,
		callback : ((APIResponse<String>) -> Unit)
	) {
		// DELETE never gets a body here, so passwd is sent in the URL query string.
		request("/users/me", Method.DELETE, mapOf(
			"passwd" to passwd
		), callback = wrapStringCallback(true, callback))
	}

	/**
	* 닉네임 변경
	* @param nickName    사용자 닉네임
	* @param callback    콜백 함수
	*/
	 fun changeNickName(
		nickName : String? = null,
		callback : ((APIResponse<APIObject<User>>) -> Unit)
	) {
		// ChangeNickNameCallback also keeps the returned user as PrefKeys.me.
		@Suppress("UNCHECKED_CAST")
		request("/users/me", Method.PUT, mapOf(
			"nickName" to nickName
		), callback = ChangeNickNameCallback(this, true, callback as (APIResponse<*>) -> Unit, this))
	}

	/**
	* 전화번호 변경
	* @param phone    휴대폰번호
	* @param code    인증번호
	* @param callback    콜백 함수
	*/
	 fun changePhone(
		phone : String,
		code : String,
		callback : ((APIResponse<String>) -> Unit)
	) {
		// Same path and verb as the nickname change, but it sends phone and code, and the reply
		// comes back as raw text instead of an updated user.
		request("/users/me", Method.PUT, mapOf(
			"phone" to phone,
			"code" to code
		), callback = wrapStringCallback(true, callback))
	}

	/**
	* 권한 변경
	* @param authId    권한 ID
	* @param callback    콜백 함수
	*/
	 fun changeAuth(
		authId : Int? = null,
		callback : ((APIResponse<APIObject<User>>) -> Unit)
	) {
		// ChangeAuthCallback also keeps the returned user as PrefKeys.me.
		@Suppress("UNCHECKED_CAST")
		request("/users/me/auth", Method.PUT, mapOf(
			"authId" to authId
		), callback = ChangeAuthCallback(this, true, callback as (APIResponse<*>) -> Unit, this))
	}

	/**
	* 회원가입시 하우스 추가
	* @param houseId    하우스 ID
	* @param authorized    사생활 정책 및 서비스 이용동의 동의
	* @param owner    집주인 여부
	* @param houseHolder    세대주 여부
	* @param callback    콜백 함수
	*/
	 fun addHouse(
		houseId : Int? = null,
		authorized : Boolean,
		owner : Boolean?,
		houseHolder : Boolean?,
		callback : ((APIResponse<APIObject<User>>) -> Unit)
	) {
		// houseId, owner and houseHolder are each dropped when null. authorized is always sent.
		request("/users/sign-up/houses", Method.POST, mapOf(
			"houseId" to houseId,
			"authorized" to authorized,
			"owner" to owner,
			"houseHolder" to houseHolder
		), callback = object : Callback {
			override fun onResponse(call : Call, response : Response) {

				val content = response.body?.use { it.string() } ?: ""
				// Same shadowing as in signUp: the OkHttp response is read in the branches, and
				// the APIResponse is used after them.
				val response = if (response.code > 0 && response.code < 400)
				{
					try
					{
						// A success body is the updated user in APIObject.
						val result = mapper.readValue(content, object : TypeReference<APIObject<User>>() {})
						APIResponse(
							statusCode = response.code,
							rawString = content,
							result = result,
							headers = response.headers
						)
					}
					catch (e : Exception)
					{
						log.error(e.message, e)
						APIResponse<APIObject<User>>(
							statusCode = -1,
							rawString = content,
							error = e,
							headers = response.headers
						)
					}
				}
				else
				{
					APIResponse<APIObject<User>>(
						statusCode = response.code,
						rawString = content,
						headers = response.headers
					)
				}

				log.info { response }

				// 응답 헤더로 받은 새 토큰 저장
				response.headers?.get("x-auth-token")?.let {
					// Token refresh for the house-added reply, saved before the callback runs.
					pref.put(PrefKeys.accessToken, it)
				}

				if (true)
				{
					uiThreadHandler.post { callback(response) }
				}
				else
				{
					callback(response)
				}
			}

			override fun onFailure(call : Call, e : IOException) {
				val response = APIResponse<APIObject<User>>(
					statusCode = 0,
					error = e
				)

				log.error { response }

				if (true)
				{
					uiThreadHandler.post { callback(response) }
				}
				else
				{
					callback(response)
				}
			}
		})
	}

	/**
	* 게시글 작성
	* @param id    게시판 ID
	* @param categoryId    카테고리 ID
	* @param contentJson    본문 JSON
	* @param push    게시글 작성시 마을보드 담벼락 자동게시여부
	* @param secret    privacy 유형
	* @param top    상단고정 여부
	* @param subject    제목
	* @param hopeSettleDate    결제희망일
	* @param callback    콜백 함수
	*/
	 fun postPost(
		id : Int,
		categoryId : Int?,
		contentJson : String,
		push : Boolean = false,
		secret : Boolean = false,
		top : Boolean = false,
		subject : String,
		hopeSettleDate : Date?,
		callback : ((APIResponse<String>) -> Unit)
	) {
		// push, secret and top are always sent, while categoryId and hopeSettleDate are dropped
		// when null. The date uses a 24-hour clock to the minute, in the device's default time
		// zone, and drops seconds. contentJson travels as a single form field, not as a JSON
		// request body.
		request("/boards/$id/posts", Method.POST, mapOf(
			"categoryId" to categoryId,
			"contentJson" to contentJson,
			"push" to push,
			"secret" to secret,
			"top" to top,
			"hopeSettleDate" to hopeSettleDate?.let { SimpleDateFormat("yyyy-MM-dd HH:mm").format(it) },
			"subject" to subject
		), callback = wrapStringCallback(true, callback))
	}

	/**
	* 게시글 수정
	* @param id    게시글 ID
	* @param categoryId    카테고리 ID
	* @param contentJson    본문 JSON
	* @param secret    privacy 유형
	* @param top    상단고정 여부
	* @param subject    제목
	* @param hopeSettleDate    결제희망일
	* @param callback    콜백 함수
	*/
	 fun editPost(
		id : Int,
		categoryId : Int?,
		contentJson : String,
		secret : Boolean = false,
		top : Boolean = false,
		subject : String,
		hopeSettleDate : Date?,
		callback : ((APIResponse<String>) -> Unit)
	) {
		// Same fields as creating a post except push, sent with PUT to the post's own path.
		request("/posts/$id", Method.PUT, mapOf(
			"categoryId" to categoryId,
			"contentJson" to contentJson,
			"secret" to secret,
			"top" to top,
			"hopeSettleDate" to hopeSettleDate?.let { SimpleDateFormat("yyyy-MM-dd HH:mm").format(it) },
			"subject" to subject
		), callback = wrapStringCallback(true, callback))
	}

	/**
	* 게시글 상태 변경
	* @param id    게시글 ID
	* @param reason    게시물 변경 사유
	* @param status    게시물 변경 상태값
	* @param callback    콜백 함수
	*/
	 fun changeStatusPost(
		id : Int,
		reason : String?,
		status : PostStatus,
		callback : ((APIResponse<APIObject<Post>>) -> Unit)
	) {
		// status is sent as its toString() text, and a null reason is left out. The reply is the
		// updated post.
		request("/posts/$id/status", Method.PUT, mapOf(
			"status" to status,
			"reason" to reason
		), callback = object : Callback {
			override fun onResponse(call : Call, response : Response) {

				val content = response.body?.use { it.string() } ?: ""
				// Here too, the branches read the OkHttp response before the local APIResponse
				// takes over the name.
				val response = if (response.code > 0 && response.code < 400)
				{
					try
					{
						val result = mapper.readValue(content, object : TypeReference<APIObject<Post>>() {})
						APIResponse(
							statusCode = response.code,
							rawString = content,
							result = result,
							headers = response.headers
						)
					}
					catch (e : Exception)
					{
						log.error(e.message, e)
						APIResponse<APIObject<Post>>(
							statusCode = -1,
							rawString = content,
							error = e,
							headers = response.headers
						)
					}
				}
				else
				{
					APIResponse<APIObject<Post>>(
						statusCode = response.code,
						rawString = content,
						headers = response.headers
					)
				}

				log.info { response }

				// 응답 헤더로 받은 새 토큰 저장
				response.headers?.get("x-auth-token")?.let {
					// Token saved before the callback, as in every typed endpoint.
					pref.put(PrefKeys.accessToken, it)
				}

				if (true)
				{
					uiThreadHandler.post { callback(response) }
				}
				else
				{
					callback(response)
				}
			}

			override fun onFailure(call : Call, e : IOException) {
				val response = APIResponse<APIObject<Post>>(
					statusCode = 0,
					error = e
				)

				log.error { response }

				if (true)
				{
					uiThreadHandler.post { callback(response) }
				}
				else
				{
					callback(response)
				}
			}
		})
	}

	/**
	* 글 작성자 신고
	* @param authId    신고할 사용자 권한 ID
	* @param reason    신고 사유
	* @param callback    콜백 함수
	*/
	 fun reportWriter(
		authId : Int?,
		reason : String?,
		callback : ((APIResponse<String>) -> Unit)
	) {
		// Unlike the form calls, the map is serialized to a JSON body, so a null authId or reason
		// is sent as a JSON null instead of being dropped.
		request("/report/Auth", Method.POST, mapper.writeValueAsString(mapOf(
				"objectId" to authId,
				"reason" to reason
		)), contentType = JalMediaType.json, callback = wrapStringCallback(true, callback))
	}


    /**
     * 작성자 연관 관리
     */

    fun blockAuth(authId: Int, callback: (APIResponse<APIObject<PublicUser>>) -> Unit) {
        // POST with no parameters, which still sends an empty form body. The reply is parsed as
        // APIObject<PublicUser>.
        request("/auth-block/$authId", Method.POST, null, callback = object : Callback {
            override fun onResponse(call: Call, response: Response) {
                // Here use is called on the nullable body, so a missing body also gives an empty
                // string.
                val body = response.body.use { it?.string() ?: "" }

                // The try covers both branches, but only readValue can throw, so -1 still means a
                // 1..399 reply that did not parse.
                val apiResponse: APIResponse<APIObject<PublicUser>> = try {
                    // Codes of 0 or below, or 400 and above, are not parsed. This is the same
                    // split as the 1..399 check used elsewhere.
                    if (response.code <= 0 || response.code >= 400)
                        APIResponse(
                                statusCode = response.code,
                                rawString = body,
                                headers = response.headers
                        ) else {
                        APIResponse(
                                statusCode = response.code,
                                rawString = body,
                                result = mapper.readValue<APIObject<PublicUser>>(body,
                                        object : TypeReference<APIObject<PublicUser>>() {}),
                                headers = response.headers
                        )
                    }
                } catch (e: Exception) {
                    log.error(e.message, e)
                    APIResponse(
                            statusCode = -1,
                            rawString = body,
                            error = e,
                            headers = response.headers
                    )
                }

                // Only the status is logged here.
                log.info { "response: ${apiResponse.statusCode}" }
                // Store a refreshed access token sent back by the server
                apiResponse.headers?.get("x-auth-token")?.also {
                    pref.put(PrefKeys.accessToken, it)
                }

                // Always posted to the main looper.
                if (true) {
                    uiThreadHandler.post { callback.invoke(apiResponse) }
                } else {
                    callback.invoke(apiResponse)
                }
            }

            override fun onFailure(call: Call, e: IOException) {
                // Status 0 plus the exception, with nothing else set.
                val apiResponse = APIResponse<APIObject<PublicUser>>(0, error = e)
                log.error { "request failed: ${apiResponse.error}" }

                if (true) {
                    uiThreadHandler.post { callback.invoke(apiResponse) }
                } else {
                    callback.invoke(apiResponse)
                }
            }
        })
    }

    fun unBlockAuth(authId: Int, callback: (APIResponse<APIObject<PublicUser>>) -> Unit) {
        // Same path as blockAuth. DELETE reverses the block, and nothing is sent besides the path.
        request("/auth-block/$authId", Method.DELETE, null, callback = object : Callback {
            override fun onResponse(call: Call, response: Response) {
                val body = response.body.use { it?.string() ?: "" }

                val apiResponse: APIResponse<APIObject<PublicUser>> = try {
                    // A 4xx or 5xx keeps its code and raw body without parsing.
                    if (response.code <= 0 || response.code >= 400)
                        APIResponse(
                                statusCode = response.code,
                                rawString = body,
                                headers = response.headers
                        ) else {
                        APIResponse(
                                statusCode = response.code,
                                rawString = body,
                                result = mapper.readValue<APIObject<PublicUser>>(body,
                                        object : TypeReference<APIObject<PublicUser>>() {}),
                                headers = response.headers
                        )
                    }
                } catch (e: Exception) {
                    log.error(e.message, e)
                    APIResponse(
                            statusCode = -1,
                            rawString = body,
                            error = e,
                            headers = response.headers
                    )
                }

                log.info { "response: ${apiResponse.statusCode}" }
                // Store a refreshed access token sent back by the server
                apiResponse.headers?.get("x-auth-token")?.also {
                    pref.put(PrefKeys.accessToken, it)
                }

                if (true) {
                    uiThreadHandler.post { callback.invoke(apiResponse) }
                } else {
                    callback.invoke(apiResponse)
                }
            }

            override fun onFailure(call: Call, e: IOException) {
                val apiResponse = APIResponse<APIObject<PublicUser>>(0, error = e)
                log.error { "request failed: ${apiResponse.error}" }

                if (true) {
                    uiThreadHandler.post { callback.invoke(apiResponse) }
                } else {
                    callback.invoke(apiResponse)
                }
            }
        })
    }

    /**
     * reason defaults to null and is then left out of the form. status is sent as its toString()
     * text.
     */
    fun changeStatusComment(
        id: Int,
        status: CommentStatus,
        reason: String? = null,
        callback: (APIResponse<String>) -> Unit
    ) {
        request("/comments/$id/status", Method.PUT, mapOf(
                "status" to status,
                "reason" to reason
        ), callback = wrapStringCallback(true, callback))
    }

    fun changeRequestStatus(
        id: Int,
        status: RequestStatus,
        callback: (APIResponse<String>) -> Unit
    ) {
        // Only status is sent, as its toString() text, with PUT.
        request("/posts/$id/requestStatus", Method.PUT, mapOf("status" to status),
                callback = wrapStringCallback(true, callback))
    }

    fun getVendors(
        page: Int,
        aptId: Int,
        classification: VendorClassification,
        callback: (APIResponse<APIPage<Vendor>>) -> Unit
    ) {
        // All three filters are always present, and classification is sent as its toString() text.
        request("/apt/vendors", Method.GET, mapOf(
                "page" to page,
                "aptId" to aptId,
                "classification" to classification
        ), callback = object : Callback {
            override fun onResponse(call: Call, response: Response) {
                val body = response.body.use { it?.string() ?: "" }

                // A success body is one page of Vendor entries.
                val apiResponse: APIResponse<APIPage<Vendor>> = try {
                    if (response.code <= 0 || response.code >= 400)
                        APIResponse(
                                statusCode = response.code,
                                rawString = body,
                                headers = response.headers
                        ) else {
                        APIResponse(
                                statusCode = response.code,
                                rawString = body,
                                result = mapper.readValue<APIPage<Vendor>>(body,
                                        object : TypeReference<APIPage<Vendor>>() {}),
                                headers = response.headers
                        )
                    }
                } catch (e: Exception) {
                    log.error(e.message, e)
                    APIResponse(
                            statusCode = -1,
                            rawString = body,
                            error = e,
                            headers = response.headers
                    )
                }

                log.info { "response: ${apiResponse.statusCode}" }
                // Store a refreshed access token sent back by the server
                apiResponse.headers?.get("x-auth-token")?.also {
                    pref.put(PrefKeys.accessToken, it)
                }

                if (true) {
                    uiThreadHandler.post { callback.invoke(apiResponse) }
                } else {
                    callback.invoke(apiResponse)
                }
            }

            override fun onFailure(call: Call, e: IOException) {
                val apiResponse = APIResponse<APIPage<Vendor>>(0, error = e)
                log.error { "request failed: ${apiResponse.error}" }

                if (true) {
                    uiThreadHandler.post { callback.invoke(apiResponse) }
                } else {
                    callback.invoke(apiResponse)
                }
            }
        })
    }

    fun getSurveys(
        isActive: Boolean,
        page: Int,
        callback: (APIResponse<APIPage<Survey>>) -> Unit
    ) {
        // isActive goes into the query as "true" or "false", next to the page number.
        request("/apt/surveys", Method.GET, mapOf(
                "page" to page,
                "isActive" to isActive
        ), callback = object : Callback {
            override fun onResponse(call: Call, response: Response) {
                val body = response.body.use { it?.string() ?: "" }

                val apiResponse: APIResponse<APIPage<Survey>> = try {
                    if (response.code <= 0 || response.code >= 400)
                        APIResponse(
                                statusCode = response.code,
                                rawString = body,
                                headers = response.headers
                        ) else {
                        APIResponse(
                                statusCode = response.code,
                                rawString = body,
                                result = mapper.readValue<APIPage<Survey>>(body,
                                        object : TypeReference<APIPage<Survey>>() {}),
                                headers = response.headers
                        )
                    }
                } catch (e: Exception) {
                    log.error(e.message, e)
                    APIResponse(
                            statusCode = -1,
                            rawString = body,
                            error = e,
                            headers = response.headers
                    )
                }

                log.info { "response: ${apiResponse.statusCode}" }
                // Store a refreshed access token sent back by the server
                apiResponse.headers?.get("x-auth-token")?.also {
                    pref.put(PrefKeys.accessToken, it)
                }

                if (true) {
                    uiThreadHandler.post { callback.invoke(apiResponse) }
                } else {
                    callback.invoke(apiResponse)
                }
            }

            override fun onFailure(call: Call, e: IOException) {
                val apiResponse = APIResponse<APIPage<Survey>>(0, error = e)
                log.error { "request failed: ${apiResponse.error}" }

                if (true) {
                    uiThreadHandler.post { callback.invoke(apiResponse) }
                } else {
                    callback.invoke(apiResponse)
                }
            }
        })
    }

    fun getSurvey(id: Int, callback: (APIResponse<APIObject<Survey>>) -> Unit) {
        // Fetches a single survey by the id in the path, with no query.
        request("/surveys/$id", Method.GET, callback = object : Callback {
            override fun onResponse(call: Call, response: Response) {
                val body = response.body.use { it?.string() ?: "" }

                val apiResponse: APIResponse<APIObject<Survey>> = try {
                    if (response.code <= 0 || response.code >= 400)
                        APIResponse(
                                statusCode = response.code,
                                rawString = body,
                                headers = response.headers
                        ) else {
                        APIResponse(
                                statusCode = response.code,
                                rawString = body,
                                result = mapper.readValue<APIObject<Survey>>(body,
                                        object : TypeReference<APIObject<Survey>>() {}),
                                headers = response.headers
                        )
                    }
                } catch (e: Exception) {
                    log.error(e.message, e)
                    APIResponse(
                            statusCode = -1,
                            rawString = body,
                            error = e,
                            headers = response.headers
                    )
                }

                log.info { "response: ${apiResponse.statusCode}" }
                // Store a refreshed access token sent back by the server
                apiResponse.headers?.get("x-auth-token")?.also {
                    pref.put(PrefKeys.accessToken, it)
                }

                if (true) {
                    uiThreadHandler.post { callback.invoke(apiResponse) }
                } else {
                    callback.invoke(apiResponse)
                }
            }

            override fun onFailure(call: Call, e: IOException) {
                val apiResponse = APIResponse<APIObject<Survey>>(0, error = e)
                log.error { "request failed: ${apiResponse.error}" }

                if (true) {
                    uiThreadHandler.post { callback.invoke(apiResponse) }
                } else {
                    callback.invoke(apiResponse)
                }
            }
        })
    }

    fun answerSurvey(id: Int, answerJson: String, callback: (APIResponse<String>) -> Unit) {
        // The answers travel as one form field holding a JSON string, not as a JSON request body.
        request("/surveys/$id/answers", Method.POST, mapOf("answerJson" to answerJson),
                callback = wrapStringCallback(true, callback))
    }

/**
 * Wraps the app's HTTP endpoints. Each call hands back an APIResponse whose code is the HTTP
 * status on a completed exchange, -1 when a 1..399 body could not be parsed, or 0 when the
 * transport failed.
 */
    // 決済

    fun getBill(
        id: Int,
        callback: (APIResponse<APIList<Bill>>) -> Unit
    ) {
        // The house id is put into the path. The reply is parsed as a list of Bill objects for
        // that house.
        request("/houses/$id/charges", Method.GET, null, null, null, object : Callback {
            override fun onResponse(call: Call, response: Response) {
                val json = response.body?.use { it.string() } ?: ""
                val apiResponse: APIResponse<APIList<Bill>> = if (response.code in 1..399) {
                    try {
                        val obj: APIList<Bill> = mapper.readValue(json, object : TypeReference<APIList<Bill>>() {})

                        // Positional order is status, raw text, error, result, headers, the same
                        // order the named calls elsewhere spell out.
                        APIResponse(response.code, json, null, obj, response.headers)
                    } catch (e: Exception) {
                        log.error(e.message, e)
                        APIResponse(-1, json, e, null, response.headers)
                    }
                } else {
                    APIResponse(response.code, json, null, null, response.headers)
                }
                // The whole response object is logged at info level.
                log.info { apiResponse }

                // トークンの更新
                apiResponse.headers?.get("x-auth-token")?.let { accessToken ->
                    pref.put(PrefKeys.accessToken, accessToken)
                }

                if (true) {
                    uiThreadHandler.post { callback(apiResponse) }
                } else {
                    callback(apiResponse)
                }
            }

            override fun onFailure(call: Call, e: IOException) {
                val apiResponse = APIResponse<APIList<Bill>>(0, null, e, null, null)
                log.error { apiResponse }

                if (true) {
                    uiThreadHandler.post { callback(apiResponse) }
                } else {
                    callback(apiResponse)
                }
            }
        })
    }

    // プッシュ通知

    fun setPushReceive(
        value: Boolean,
        callback: (APIResponse<String>) -> Unit
    ) {
        // One path, two verbs: true sends PUT and false sends DELETE. Neither sends parameters, so
        // the PUT has an empty form body and the DELETE has none.
        request(
            "/users/me/push",
            if (value) Method.PUT else Method.DELETE,
            null,
            null,
            null,
            wrapStringCallback(true, callback)
        )
    }

    // マーケティング同意

    fun setMarketingAgreement(
        value: Boolean,
        callback: (APIResponse<String>) -> Unit
    ) {
        // Same pattern as the push setting: the verb alone carries the chosen value.
        request(
            "/users/me/marketing",
            if (value) Method.PUT else Method.DELETE,
            null,
            null,
            null,
            wrapStringCallback(true, callback)
        )
    }

    fun setMarketingAgreementRequested(
        agreement: Boolean,
        callback: (APIResponse<String>) -> Unit
    ) {
        // Always PUT, with agreement as "true" or "false". Unlike setMarketingAgreement, the value
        // goes in the body instead of being chosen by the verb.
        request(
            "/users/me/marketing/requested",
            Method.PUT,
            mapOf("agreement" to agreement),
            null,
            null,
            wrapStringCallback(true, callback)
        )
    }

    // メッセージ

    fun postMessage(
        toUserId: Int,
        text: String,
        callback: (APIResponse<String>) -> Unit
    ) {
        // toUserId and text go in the form body, and the reply comes back as raw text.
        request(
            "/messages",
            Method.POST,
            mapOf("toUserId" to toUserId, "text" to text),
            null,
            null,
            wrapStringCallback(true, callback)
        )
    }

    fun markAsRead(
        id: Int,
        isMsg: Boolean,
        callback: (APIResponse<String>) -> Unit
    ) {
        // Example: isMsg true with id 7 gives "/messages/7", and isMsg false gives
        // "/notifications/7".
        val endpoint = "/${if (isMsg) "messages" else "notifications"}/$id"

        // PUT with no parameters, so an empty form body is sent.
        request(
            endpoint,
            Method.PUT,
            null,
            null,
            null,
            wrapStringCallback(true, callback)
        )
    }

    fun markAsAllReadNotification(
        callback: (APIResponse<String>) -> Unit
    ) {
        // Unlike markAsRead, the path carries no id.
        request(
            "/notifications",
            Method.PUT,
            null,
            null,
            null,
            wrapStringCallback(true, callback)
        )
    }

    // リソース

    fun getResidents(
        callback: (APIResponse<APIList<Resident>>) -> Unit
    ) {
        // No parameters. A success body is a list of Resident entries.
        request("/residents", Method.GET, null, null, null, object : Callback {
            override fun onResponse(call: Call, response: Response) {
                val json = response.body?.use { it.string() } ?: ""
                val apiResponse: APIResponse<APIList<Resident>> = if (response.code in 1..399) {
                    try {
                        val obj: APIList<Resident> = mapper.readValue(json, object : TypeReference<APIList<Resident>>() {})

                        APIResponse(response.code, json, null, obj, response.headers)
                    } catch (e: Exception) {
                        log.error(e.message, e)
                        APIResponse(-1, json, e, null, response.headers)
                    }
                } else {
                    APIResponse(response.code, json, null, null, response.headers)
                }
                log.info { apiResponse }

                // トークンの更新
                apiResponse.headers?.get("x-auth-token")?.let { accessToken ->
                    pref.put(PrefKeys.accessToken, accessToken)
                }

                if (true) {
                    uiThreadHandler.post { callback(apiResponse) }
                } else {
                    callback(apiResponse)
                }
            }

            override fun onFailure(call: Call, e: IOException) {
                val apiResponse = APIResponse<APIList<Resident>>(0, null, e, null, null)
                log.error { apiResponse }

                if (true) {
                    uiThreadHandler.post { callback(apiResponse) }
                } else {
                    callback(apiResponse)
                }
            }
        })
    }

    fun getCommerces(
        callback: (APIResponse<APIList<Commerce>>) -> Unit
    ) {
        // No parameters. A success body is a list of Commerce entries.
        request("/commerce", Method.GET, null, null, null, object : Callback {
            override fun onResponse(call: Call, response: Response) {
                val json = response.body?.use { it.string() } ?: ""
                val apiResponse: APIResponse<APIList<Commerce>> = if (response.code in 1..399) {
                    try {
                        val obj: APIList<Commerce> = mapper.readValue(json, object : TypeReference<APIList<Commerce>>() {})

                        APIResponse(response.code, json, null, obj, response.headers)
                    } catch (e: Exception) {
                        log.error(e.message, e)
                        APIResponse(-1, json, e, null, response.headers)
                    }
                } else {
                    APIResponse(response.code, json, null, null, response.headers)
                }
                log.info { apiResponse }

                // トークンの更新
                apiResponse.headers?.get("x-auth-token")?.let { accessToken ->
                    pref.put(PrefKeys.accessToken, accessToken)
                }

                if (true) {
                    uiThreadHandler.post { callback(apiResponse) }
                } else {
                    callback(apiResponse)
                }
            }

            override fun onFailure(call: Call, e: IOException) {
                val apiResponse = APIResponse<APIList<Commerce>>(0, null, e, null, null)
                log.error { apiResponse }

                if (true) {
                    uiThreadHandler.post { callback(apiResponse) }
                } else {
                    callback(apiResponse)
                }
            }
        })
    }

    // アカウント

    fun deleteAuth(
        authId: Int?,
        passwd: String,
        callback: (APIResponse<APIObject<User>>) -> Unit
    ) {
        // authId is interpolated as is, so a null id becomes the text "null" in the path.
        // The password travels as a parameter of a DELETE request. A success response carries the
        // updated user as a single object, not a list.
        request(
            "/users/me/auth/$authId",
            Method.DELETE,
            mapOf("passwd" to passwd),
            null,
            null,
            object : Callback {
                // The passwd parameter ends up in the URL query, since DELETE requests never get a
                // body in this class.
                override fun onResponse(call: Call, response: Response) {
                    val json = response.body?.use { it.string() } ?: ""
                    val apiResponse: APIResponse<APIObject<User>> = if (response.code in 1..399) {
                        try {
                            val obj: APIObject<User> = mapper.readValue(json, object : TypeReference<APIObject<User>>() {})

                            APIResponse(response.code, json, null, obj, response.headers)
                        } catch (e: Exception) {
                            log.error(e.message, e)
                            APIResponse(-1, json, e, null, response.headers)
                        }
                    } else {
                        APIResponse(response.code, json, null, null, response.headers)
                    }
                    log.info { apiResponse }

                    // トークンの更新
                    apiResponse.headers?.get("x-auth-token")?.let { accessToken ->
                        pref.put(PrefKeys.accessToken, accessToken)
                    }

                    if (true) {
                        uiThreadHandler.post { callback(apiResponse) }
                    } else {
                        callback(apiResponse)
                    }
                }

                override fun onFailure(call: Call, e: IOException) {
                    val apiResponse = APIResponse<APIObject<User>>(0, null, e, null, null)
                    log.error { apiResponse }

                    if (true) {
                        uiThreadHandler.post { callback(apiResponse) }
                    } else {
                        callback(apiResponse)
                    }
                }
            })
    }

    // 天気

    fun getWeather(
        lat: Double?,
        lng: Double?,
        callback: (APIResponse<APIObject<Weather>>) -> Unit
    ) {
        // Null coordinates are dropped from the query, and doubles go as their toString() text.
        // Example: lat 37.5 with lng null sends only lat=37.5.
        request(
            "/data/weather",
            Method.GET,
            mapOf("lat" to lat, "lng" to lng),
            null,
            null,
            object : Callback {
                override fun onResponse(call: Call, response: Response) {
                    val json = response.body?.use { it.string() } ?: ""
                    val apiResponse: APIResponse<APIObject<Weather>> = if (response.code in 1..399) {
                        try {
                            // A success body is one Weather object.
                            val obj: APIObject<Weather> = mapper.readValue(json, object : TypeReference<APIObject<Weather>>() {})

                            APIResponse(response.code, json, null, obj, response.headers)
                        } catch (e: Exception) {
                            log.error(e.message, e)
                            APIResponse(-1, json, e, null, response.headers)
                        }
                    } else {
                        APIResponse(response.code, json, null, null, response.headers)
                    }
                    log.info { apiResponse }

                    // トークンの更新
                    apiResponse.headers?.get("x-auth-token")?.let { accessToken ->
                        pref.put(PrefKeys.accessToken, accessToken)
                    }

                    if (true) {
                        uiThreadHandler.post { callback(apiResponse) }
                    } else {
                        callback(apiResponse)
                    }
                }

                override fun onFailure(call: Call, e: IOException) {
                    val apiResponse = APIResponse<APIObject<Weather>>(0, null, e, null, null)
                    log.error { apiResponse }

                    if (true) {
                        uiThreadHandler.post { callback(apiResponse) }
                    } else {
                        callback(apiResponse)
                    }
                }
            })
    }

    fun getMarketDetail(marketId: Int, callback: (APIResponse<APIObject<MarketDetail>>) -> Unit) {
        // The market id goes in the path, and the reply is parsed as APIObject<MarketDetail>.
        request("/market/$marketId", Method.GET, null, null, null, object : Callback {
            override fun onResponse(call: Call, response: Response) {
                val responseString = response.body?.use { it.string() } ?: ""
                val parsedResponse = if (response.code in 1..399) {
                    try {
                        val obj = mapper.readValue(responseString, object : TypeReference<APIObject<MarketDetail>>() {})
                        APIResponse(response.code, responseString, null, obj, response.headers)
                    } catch (e: Exception) {
                        log.error(e.message, e)
                        APIResponse(-1, responseString, e, null, response.headers)
                    }
                } else {
                    APIResponse(response.code, responseString, null, null, response.headers)
                }
                log.info { parsedResponse }
                parsedResponse.headers?.get("x-auth-token")?.also {
                    pref.put(PrefKeys.accessToken, it)
                }
                if(true) {
                    uiThreadHandler.post { callback.invoke(parsedResponse) }
                } else {
                    callback.invoke(parsedResponse)
                }
            }

            override fun onFailure(call: Call, e: IOException) {
                val parsedResponse = APIResponse<APIObject<MarketDetail>>(0, null, e, null, null)
                log.error { parsedResponse }
                if(true) {
                    uiThreadHandler.post { callback.invoke(parsedResponse) }
                } else {
                    callback.invoke(parsedResponse)
                }
            }
        })
    }

    fun getNFCInfo(nfcId: Long, callback: (APIResponse<APIObject<NFCAndSpot>>) -> Unit) {
        // The NFC id is a Long, written into the path in decimal.
        request("/patrol/nfc/$nfcId", Method.GET, null, null, null, object : Callback {
            override fun onResponse(call: Call, response: Response) {
                val responseString = response.body?.use { it.string() } ?: ""
                val parsedResponse = if (response.code in 1..399) {
                    try {
                        val obj = mapper.readValue(responseString, object : TypeReference<APIObject<NFCAndSpot>>() {})
                        APIResponse(response.code, responseString, null, obj, response.headers)
                    } catch (e: Exception) {
                        log.error(e.message, e)
                        APIResponse(-1, responseString, e, null, response.headers)
                    }
                } else {
                    APIResponse(response.code, responseString, null, null, response.headers)
                }
                log.info { parsedResponse }
                parsedResponse.headers?.get("x-auth-token")?.also {
                    pref.put(PrefKeys.accessToken, it)
                }
                if(true) {
                    uiThreadHandler.post { callback.invoke(parsedResponse) }
                } else {
                    callback.invoke(parsedResponse)
                }
            }

            override fun onFailure(call: Call, e: IOException) {
                val parsedResponse = APIResponse<APIObject<NFCAndSpot>>(0, null, e, null, null)
                log.error { parsedResponse }
                if(true) {
                    uiThreadHandler.post { callback.invoke(parsedResponse) }
                } else {
                    callback.invoke(parsedResponse)
                }
            }
        })
    }

    fun checkPatrolSpot(lat: Double, lng: Double, spotId: Long, callback: (APIResponse<String>) -> Unit) {
        // Typed as Map<String, Any>, so every field is always sent. deviceType is fixed to
        // "Android".
        val params = mapOf<String, Any>("deviceType" to "Android", "lat" to lat, "lng" to lng, "spotId" to spotId)
        // runOnUIThread is false here, so the callback runs on an OkHttp worker thread and must
        // post to the main looper before touching views.
        request("/patrol/spot/check/gps", Method.POST, params, null, null, wrapStringCallback(false, callback))
    }

    fun postLogs(logs: List<PatrolServerLog>, callback: (APIResponse<APIObject<PatrolLogResponse>>) -> Unit) {
        // The logs are wrapped in Ryan and serialized to a JSON body. In the positional arguments,
        // null fills the headers slot and JalMediaType.json the content type.
        request("/patrol/logs", Method.POST, mapper.writeValueAsString(Ryan(logs)), null, JalMediaType.json, object : Callback {
            override fun onResponse(call: Call, response: Response) {
                val responseString = response.body?.use { it.string() } ?: ""
                val parsedResponse = if (response.code in 1..399) {
                    try {
                        val obj = mapper.readValue(responseString, object : TypeReference<APIObject<PatrolLogResponse>>() {})
                        APIResponse(response.code, responseString, null, obj, response.headers)
                    } catch (e: Exception) {
                        log.error(e.message, e)
                        APIResponse(-1, responseString, e, null, response.headers)
                    }
                } else {
                    APIResponse(response.code, responseString, null, null, response.headers)
                }
                log.info { parsedResponse }
                parsedResponse.headers?.get("x-auth-token")?.also {
                    pref.put(PrefKeys.accessToken, it)
                }
                // The condition is constant false, so the callback is invoked directly on OkHttp's
                // worker thread, both here and in onFailure.
                if(false) {
                    uiThreadHandler.post { callback.invoke(parsedResponse) }
                } else {
                    callback.invoke(parsedResponse)
                }
            }

            override fun onFailure(call: Call, e: IOException) {
                val parsedResponse = APIResponse<APIObject<PatrolLogResponse>>(0, null, e, null, null)
                log.error { parsedResponse }
                if(false) {
                    uiThreadHandler.post { callback.invoke(parsedResponse) }
                } else {
                    callback.invoke(parsedResponse)
                }
            }
        })
    }

    fun checkPatrolServiceAvailable(callback: (APIResponse<APIObject<PatrolServiceAvailable>>) -> Unit) {
        // GET with no parameters. The reply is parsed as APIObject<PatrolServiceAvailable>.
        request("/patrol/available", Method.GET, null, null, null, object : Callback {
            override fun onResponse(call: Call, response: Response) {
                val responseString = response.body?.use { it.string() } ?: ""
                val parsedResponse = if (response.code in 1..399) {
                    try {
                        val obj = mapper.readValue(responseString, object : TypeReference<APIObject<PatrolServiceAvailable>>() {})
                        APIResponse(response.code, responseString, null, obj, response.headers)
                    } catch (e: Exception) {
                        log.error(e.message, e)
                        APIResponse(-1, responseString, e, null, response.headers)
                    }
                } else {
                    APIResponse(response.code, responseString, null, null, response.headers)
                }
                log.info { parsedResponse }
                parsedResponse.headers?.get("x-auth-token")?.also {
                    pref.put(PrefKeys.accessToken, it)
                }
                if(true) {
                    uiThreadHandler.post { callback.invoke(parsedResponse) }
                } else {
                    callback.invoke(parsedResponse)
                }
            }

            override fun onFailure(call: Call, e: IOException) {
                val parsedResponse = APIResponse<APIObject<PatrolServiceAvailable>>(0, null, e, null, null)
                log.error { parsedResponse }
                if(true) {
                    uiThreadHandler.post { callback.invoke(parsedResponse) }
                } else {
                    callback.invoke(parsedResponse)
                }
            }
        })
    }

    fun getAgreement(callback: (APIResponse<APIList<Agreement>>) -> Unit) {
        // GET on the user's own agreement path with no query. A success body is a list of
        // Agreement entries.
        request("/agreement/me", Method.GET, null, null, null, object : Callback {
            override fun onResponse(call: Call, response: Response) {
                val responseString = response.body?.use { it.string() } ?: ""
                val parsedResponse = if (response.code in 1..399) {
                    try {
                        val obj = mapper.readValue(responseString, object : TypeReference<APIList<Agreement>>() {})
                        APIResponse(response.code, responseString, null, obj, response.headers)
                    } catch (e: Exception) {
                        log.error(e.message, e)
                        APIResponse(-1, responseString, e, null, response.headers)
                    }
                } else {
                    APIResponse(response.code, responseString, null, null, response.headers)
                }
                log.info { parsedResponse }
                parsedResponse.headers?.get("x-auth-token")?.also {
                    pref.put(PrefKeys.accessToken, it)
                }
                if(true) {
                    uiThreadHandler.post { callback.invoke(parsedResponse) }
                } else {
                    callback.invoke(parsedResponse)
                }
            }

            override fun onFailure(call: Call, e: IOException) {
                val parsedResponse = APIResponse<APIList<Agreement>>(0, null, e, null, null)
                log.error { parsedResponse }
                if(true) {
                    uiThreadHandler.post { callback.invoke(parsedResponse) }
                } else {
                    callback.invoke(parsedResponse)
                }
            }
        })
    }

    fun setAgreement(value: Boolean, id: Int, callback: (APIResponse<String>) -> Unit) {
        // true sends POST and false sends DELETE, on the agreement's own path with no parameters.
        // The POST therefore carries an empty form body.
        request("/agreement/$id", if (value) Method.POST else Method.DELETE, null, null, null, wrapStringCallback(true, callback))
    }
}

/**
 * Top-level and shared by every call in the class, including basicErrorHandling and the JSON
 * request bodies. The Kotlin module lets it build Kotlin classes through their constructors.
 * Unknown fields are ignored and unknown enum text reads as null, so new server fields or enum
 * values do not turn replies into status -1. The time zone applies to the Date values it parses or
 * formats.
 */
val mapper: ObjectMapper = ObjectMapper().registerKotlinModule()
    .setTimeZone(TimeZone.getTimeZone("Asia/Seoul"))
    .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
    .configure(DeserializationFeature.READ_UNKNOWN_ENUM_VALUES_AS_NULL, true)
