package co.zaldaza.android.api

import android.os.Handler
import android.os.Looper
import co.zaldaza.android.lib.AppPref
import co.zaldaza.android.lib.PrefKeys
import co.zaldaza.android.model.board.Board
import co.zaldaza.android.model.board.Post
import co.zaldaza.android.model.etc.HotPostPeriod
import co.zaldaza.android.model.msg.Message
import co.zaldaza.android.model.msg.Notification
import co.zaldaza.android.model.user.User
import com.fasterxml.jackson.core.type.TypeReference
import mu.KLogger
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import java.io.File
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date

/**
 * Each call below repeats the same response handling and differs only in path, query and the type
 * the body is parsed into.
 */
class APIManager(private val log: KLogger, private val pref: AppPref){

    companion object{
        /**
         * Shared by every instance so all callbacks reach the main thread through one handler.
         */
        internal val uiThreadHandler = Handler(Looper.getMainLooper())
    }

    //user
    fun userMe(callback: (APIResponse<APIObject<User>>) -> Unit){
        // No query, no body and no file; the null is cast to File? only so the overload of request
        // can be chosen.
        request("/users/me", Method.GET, null, null, null as File?, object : Callback {
            override fun onResponse(call: Call, response: Response) {
                // The body is read to a string and closed before any parsing, so the connection is
                // released even when parsing fails, and the raw text stays available for error
                // results; a missing body becomes an empty string.
                val bodyString  = response.body.use { body -> body?.string() ?: "" }
                // Codes 1 to 399 are treated as success and parsed; any other code keeps only the
                // raw body and headers, so callers must check the code before reading the body
                // field.
                val res: APIResponse<APIObject<User>> = if(response.code in 1..399){ //try parse
                    try{
                        val body    = mapper.readValue(bodyString, object : TypeReference<APIObject<User>>() {})
                        APIResponse(response.code, bodyString, body = body, headers = response.headers)
                    }catch (error: Exception){
                        log.error(error.message, error)
                        // A parse failure is reported with code -1, not the HTTP code, so callers
                        // can tell a malformed success body from a server error and still see the
                        // raw text.
                        APIResponse(-1, bodyString, error, headers = response.headers)
                    }

                }else{ //can not parse error.
                    APIResponse(response.code, bodyString, headers = response.headers)
                }
                log.info { res.toString() }
                // Every response, including errors and parse failures, refreshes the stored access
                // token whenever the server sends an x-auth-token header; this runs before the
                // callback is posted so the caller sees the new token already saved.
                res.headers?.get("x-auth-token")?.let { token -> pref.put(PrefKeys.accessToken, token) }
                // OkHttp calls back on a background thread, so the result is posted to the main
                // looper; callbacks may therefore touch views directly.
                uiThreadHandler.post { callback.invoke(res) }
            }

            override fun onFailure(call: Call, e: IOException) {
                // Code 0 marks a transport failure with no response at all, separate from -1 for
                // an unreadable body and from real HTTP codes.
                val res = APIResponse<APIObject<User>>(0, error = e)
                log.error { res.toString() }
                uiThreadHandler.post { callback.invoke(res) }
            }

        })
    }

    fun getBoards(callback: (APIResponse<APIList<Board>>) -> Unit){
        request("/boards", Method.GET, null, null, null as File?, object : Callback {
            override fun onResponse(call: Call, response: Response) {
                val bodyString  = response.body.use { body -> body?.string() ?: "" }
                val res: APIResponse<APIList<Board>> = if(response.code in 1..399){ //try parse
                    try{
                        val body    = mapper.readValue(bodyString, object : TypeReference<APIList<Board>>() {})
                        APIResponse(response.code, bodyString, body = body, headers = response.headers)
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
                val res = APIResponse<APIList<Board>>(0, error = e)
                log.error { res.toString() }
                uiThreadHandler.post { callback.invoke(res) }
            }

        })
    }

    fun getBoard(id: Int, callback: (APIResponse<APIObject<Board>>) -> Unit){
        request("/boards/$id", Method.GET, null, null, null as File?, object : Callback {
            override fun onResponse(call: Call, response: Response) {
                val bodyString  = response.body.use { body -> body?.string() ?: "" }
                val res: APIResponse<APIObject<Board>> = if(response.code in 1..399){ //try parse
                    try{
                        val body    = mapper.readValue(bodyString, object : TypeReference<APIObject<Board>>() {})
                        APIResponse(response.code, bodyString, body = body, headers = response.headers)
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
                val res = APIResponse<APIObject<Board>>(0, error = e)
                log.error { res.toString() }
                uiThreadHandler.post { callback.invoke(res) }
            }

        })
    }

    fun getMessage(page: Int, callback: (APIResponse<APIPage<Message>>) -> Unit){
        // The page number goes in the query string; paging is left to the server.
        request("/messages", Method.GET, mapOf("page" to page), null, null, object : Callback {
            override fun onResponse(call: Call, response: Response) {
                val bodyString  = response.body.use { body -> body?.string() ?: "" }
                val res: APIResponse<APIPage<Message>> = if(response.code in 1..399){ //try parse
                    try{
                        val body    = mapper.readValue(bodyString, object : TypeReference<APIPage<Message>>() {})
                        APIResponse(response.code, bodyString, body = body, headers = response.headers)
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
                val res = APIResponse<APIPage<Message>>(0, error = e)
                log.error { res.toString() }
                uiThreadHandler.post { callback.invoke(res) }
            }

        })
    }

    fun getNotification(page: Int, callback: (APIResponse<APIPage<Notification>>) -> Unit){
        request("/notifications", Method.GET, mapOf("page" to page), null, null, object : Callback {
            override fun onResponse(call: Call, response: Response) {
                val bodyString  = response.body.use { body -> body?.string() ?: "" }
                val res: APIResponse<APIPage<Notification>> = if(response.code in 1..399){ //try parse
                    try{
                        val body    = mapper.readValue(bodyString, object : TypeReference<APIPage<Notification>>() {})
                        APIResponse(response.code, bodyString, body = body, headers = response.headers)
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
                val res = APIResponse<APIPage<Notification>>(0, error = e)
                log.error { res.toString() }
                uiThreadHandler.post { callback.invoke(res) }
            }

        })
    }

    /**
     * With no date the server chooses the start point; passing a date asks for the posts of that
     * day, so scrolling calls this again with an earlier date.
     */
    fun getHotPostsForScroll(nextPage: Date? = null, callback: (APIResponse<APIList<Post>>) -> Unit){
        val query = if (nextPage != null) {
            // The date is sent as yyyyMMdd in the device's default time zone, for example 20240105
            // for 5 January 2024.
            mapOf(
                "requestDate" to SimpleDateFormat("yyyyMMdd").format(nextPage)
            )
        } else null
        request("/boards/hot/posts/all", Method.GET, query, null, null, object : Callback {
            override fun onResponse(call: Call, response: Response) {
                val bodyString  = response.body.use { body -> body?.string() ?: "" }
                val res: APIResponse<APIList<Post>> = if(response.code in 1..399){ //try parse
                    try{
                        val body    = mapper.readValue(bodyString, object : TypeReference<APIList<Post>>() {})
                        APIResponse(response.code, bodyString, body = body, headers = response.headers)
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
     * Defaults ask for the top 5 posts of the weekly period.
     */
    fun getHotPosts(size: Int = 5, period: HotPostPeriod = HotPostPeriod.Weekly, callback: (APIResponse<APIList<Post>>) -> Unit){
        val query = mutableMapOf<String, Any?>()
        query["size"] = size
        // The period is sent by its nameForAPI, not by its enum name, so renaming the enum
        // constant does not change the request.
        query["period"] = period.nameForAPI
        request("/boards/hot/posts", Method.GET, query, null, null, object : Callback {
            override fun onResponse(call: Call, response: Response) {
                val bodyString  = response.body.use { body -> body?.string() ?: "" }
                val res: APIResponse<APIList<Post>> = if(response.code in 1..399){ //try parse
                    try{
                        val body    = mapper.readValue(bodyString, object : TypeReference<APIList<Post>>() {})
                        APIResponse(response.code, bodyString, body = body, headers = response.headers)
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

}
