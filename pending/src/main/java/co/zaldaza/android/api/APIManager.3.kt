package co.zaldaza.android.api

import co.zaldaza.android.lib.PrefKeys
import co.zaldaza.android.model.board.Comment
import co.zaldaza.android.model.board.Post
import co.zaldaza.android.model.board.RequestStatus
import co.zaldaza.android.model.etc.Image
import co.zaldaza.android.view.board.common.CommentSortType
import com.fasterxml.jackson.core.type.TypeReference
import java.io.File
import java.io.IOException

class APIManager {

    /**
     * 포스트 목록을 가져옵니다.
     */
    fun getPosts(id: Int, categoryId: Int?, query: String?, requestStatus: RequestStatus?, page: Int, callback: (APIResponse<APIPage<Post>>) -> Unit) {
        // page selects which page of posts to return. categoryId, query and requestStatus are
        // optional filters and go into the map even when null.
        request("/boards/${id}/posts", Method.GET, mapOf("page" to page, "categoryId" to categoryId, "query" to query, "requestStatus" to requestStatus), callback = object : okhttp3.Callback {
            override fun onResponse(call: okhttp3.Call, response: okhttp3.Response) {
                // use closes the body after reading, since an OkHttp body can be read only once. A
                // missing body becomes an empty string, which then fails parsing and gives -1 for
                // a success code.
                val rb = response.body?.use { it.string() } ?: ""
                // Only codes 1 to 399 are parsed. A 4xx or 5xx response keeps its real code and
                // raw body, but data is null so callers can read the server's error text. Code 0
                // is kept for transport failures in onFailure.
                val data = if (response.code in 1..399) {
                    try {
                        val value = mapper.readValue(rb, object : TypeReference<APIPage<Post>>() {})
                        APIResponse(response.code, rb, null, value, response.headers)
                    } catch (e: Exception) {
                        log.error(e.message, e)
                        // -1 marks a response that arrived but whose body did not match the
                        // expected type. The raw body and headers are still passed along.
                        APIResponse(-1, rb, e, null, response.headers)
                    }
                } else {
                    APIResponse(response.code, rb, null, null, response.headers)
                }
                log.info { "Response(http=${data.code}, data=${data.data})" }

                // The server may send a new token in x-auth-token. It is stored on every response
                // that reaches here, including error codes and parse failures, and it is written
                // before the callback runs so a follow-up request made inside the callback sees
                // it.
                data.headers?.get("x-auth-token")?.let {
                    pref.put(PrefKeys.accessToken, it)
                }

                if (true) {
                    // The callback is always posted to uiThreadHandler, so it runs on that
                    // handler's thread rather than the OkHttp worker thread that received the
                    // response.
                    uiThreadHandler.post { callback(data) }
                } else {
                    callback(data)
                }
            }

            override fun onFailure(call: okhttp3.Call, e: IOException) {
                // A transport failure has code 0 and no body or headers, so the stored token is
                // left unchanged.
                val data = APIResponse<APIPage<Post>>(0, null, e, null, null)
                log.error { "Response(http=${data.code}, error=${data.error})" }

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
        // includeBoard asks the server to include the post's board with the post.
        request("/posts/${id}", Method.GET, mapOf("includeBoard" to includeBoard), callback = object : okhttp3.Callback {
            override fun onResponse(call: okhttp3.Call, response: okhttp3.Response) {
                val rb = response.body?.use { it.string() } ?: ""
                // This uses the same result codes as the other calls: the real HTTP code, -1 for a
                // parse failure, 0 for a transport failure.
                val data = if (response.code in 1..399) {
                    try {
                        val value = mapper.readValue(rb, object : TypeReference<APIObject<Post>>() {})
                        APIResponse(response.code, rb, null, value, response.headers)
                    } catch (e: Exception) {
                        log.error(e.message, e)
                        APIResponse(-1, rb, e, null, response.headers)
                    }
                } else {
                    APIResponse(response.code, rb, null, null, response.headers)
                }
                log.info { "Response(http=${data.code}, data=${data.data})" }

                // The token is stored before the callback, as in getPosts.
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
                log.error { "Response(http=${data.code}, error=${data.error})" }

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
        // Comments are fetched page by page using the last comment seen, not page numbers. The
        // first request omits lastCommentId, and each later request sends the id of the last
        // comment received.
        request("/boards/${boardId}/posts/${postId}/comments", Method.GET, mutableMapOf("orderBy" to sortType.description).apply {
            if (lastCommentId != null) {
                // lastCommentId is sent as a string, so the map holds only strings.
                this["lastCommentId"] = lastCommentId.toString()
            }
        }, callback = object : okhttp3.Callback {
            override fun onResponse(call: okhttp3.Call, response: okhttp3.Response) {
                val rb = response.body?.use { it.string() } ?: ""
                // This uses the same result codes as the other calls: the real HTTP code, -1 for a
                // parse failure, 0 for a transport failure.
                val data = if (response.code in 1..399) {
                    try {
                        val value = mapper.readValue(rb, object : TypeReference<RelativePage<Comment>>() {})
                        APIResponse(response.code, rb, null, value, response.headers)
                    } catch (e: Exception) {
                        log.error(e.message, e)
                        APIResponse(-1, rb, e, null, response.headers)
                    }
                } else {
                    APIResponse(response.code, rb, null, null, response.headers)
                }
                log.info { "Response(http=${data.code}, data=${data.data})" }

                // The token is stored before the callback, as in getPosts.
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
                log.error { "Response(http=${data.code}, error=${data.error})" }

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
        // parentId is added only for a reply. Without it the comment is top-level.
        request("/posts/${id}/comments", Method.POST, mutableMapOf("text" to text).apply {
            if (parentId != null) {
                this["parentId"] = parentId.toString()
            }
        }, file = file, callback = object : okhttp3.Callback {
            override fun onResponse(call: okhttp3.Call, response: okhttp3.Response) {
                val rb = response.body?.use { it.string() } ?: ""
                // This uses the same result codes as the other calls: the real HTTP code, -1 for a
                // parse failure, 0 for a transport failure.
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
                log.info { "Response(http=${data.code}, data=${data.data})" }

                // The token is stored before the callback, as in getPosts.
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
                val data = APIResponse<APIObject<Comment>>(0, null, e, null, null)
                log.error { "Response(http=${data.code}, error=${data.error})" }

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
        // When commentId is null, no request is sent and the callback is never invoked, so callers
        // waiting on it get nothing back.
        commentId?.let { commentId ->
            request("/posts/${postId}/comments/${commentId}", Method.PUT, mapOf("text" to text, "isRemove" to (newFile == null && didRemoveFile).toString()), file = newFile, callback = object : okhttp3.Callback {
                override fun onResponse(call: okhttp3.Call, response: okhttp3.Response) {
                    val rb = response.body?.use { it.string() } ?: ""
                    // This uses the same result codes as the other calls: the real HTTP code, -1
                    // for a parse failure, 0 for a transport failure.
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
                    log.info { "Response(http=${data.code}, data=${data.data})" }

                    // The token is stored before the callback, as in getPosts.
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
                    val data = APIResponse<APIObject<Comment>>(0, null, e, null, null)
                    log.error { "Response(http=${data.code}, error=${data.error})" }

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
        // Only the file is sent, with no other parameters. A null file is passed straight to
        // request.
        request("/boards/${id}/files", Method.POST, file = file, callback = object : okhttp3.Callback {
            override fun onResponse(call: okhttp3.Call, response: okhttp3.Response) {
                val rb = response.body?.use { it.string() } ?: ""
                // This uses the same result codes as the other calls: the real HTTP code, -1 for a
                // parse failure, 0 for a transport failure.
                val data = if (response.code in 1..399) {
                    try {
                        val value = mapper.readValue(rb, object : TypeReference<APIObject<Image>>() {})
                        APIResponse(response.code, rb, null, value, response.headers)
                    } catch (e: Exception) {
                        log.error(e.message, e)
                        APIResponse(-1, rb, e, null, response.headers)
                    }
                } else {
                    APIResponse(response.code, rb, null, null, response.headers)
                }
                log.info { "Response(http=${data.code}, data=${data.data})" }

                // The token is stored before the callback, as in getPosts.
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
                log.error { "Response(http=${data.code}, error=${data.error})" }

                if (true) {
                    uiThreadHandler.post { callback(data) }
                } else {
                    callback(data)
                }
            }
        })
    }
}
