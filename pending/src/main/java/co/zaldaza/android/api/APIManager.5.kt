package co.zaldaza.android.api

import android.os.Handler
import android.os.Looper
import co.zaldaza.android.lib.AppPref
import co.zaldaza.android.lib.PrefKeys
import co.zaldaza.android.model.board.Post
import co.zaldaza.android.model.board.PostStatus
import co.zaldaza.android.model.user.User
import com.fasterxml.jackson.core.type.TypeReference
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import kotlin.io.use
import mu.KLogger
import mu.KotlinLogging
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

/**
 * All methods are asynchronous and return immediately. Each callback is invoked at most once per
 * request and is delivered on the main thread. pref must be assigned before the first response
 * arrives; otherwise the token save throws from the lateinit access.
 */
class APIManager
{
	val log : KLogger = KotlinLogging.logger {}

	lateinit var pref : AppPref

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
				// Only codes 1–399 are parsed as a body. A 4xx or 5xx response keeps the server's
				// code and raw content but has no data, so callers tell it apart from a parse
				// failure by the code alone.
				val response = if (response.code > 0 && response.code < 400)
				{
					try
					{
						val result = mapper.readValue(content, object : TypeReference<APIObject<User>>() {})
						APIResponse(
							code = response.code,
							content = content,
							data = result,
							headers = response.headers
						)
					}
					catch (e : Exception)
					{
						log.error(e.message, e)
						// A 2xx or 3xx body that does not map to APIObject<User> becomes code -1
						// with the exception attached. Because of this, -1 means "reached the
						// server but could not read the reply", which differs from 0 in onFailure.
						APIResponse<APIObject<User>>(
							code = -1,
							content = content,
							exception = e,
							headers = response.headers
						)
					}
				}
				else
				{
					APIResponse<APIObject<User>>(
						code = response.code,
						content = content,
						headers = response.headers
					)
				}

				log.info { response }

				// 응답 헤더로 받은 새 토큰 저장
				response.headers?.get("x-auth-token")?.let {
					pref.put(PrefKeys.accessToken, it)
				}

				if (true)
				{
					// The condition is constant, so the callback is always posted to the main
					// looper and never runs on the OkHttp thread. Callers may touch views, but
					// must not block waiting for the result on the main thread.
					uiThreadHandler.post { callback(response) }
				}
				else
				{
					callback(response)
				}
			}

			override fun onFailure(call : Call, e : IOException) {
				// Transport failures such as timeouts or no connection produce code 0 with no
				// content or headers. No token is saved on this path because there are no response
				// headers.
				val response = APIResponse<APIObject<User>>(
					code = 0,
					exception = e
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
		request("/users/me", Method.PUT, mapOf(
			"nickName" to nickName
		), callback = wrapCallback(true, callback))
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
		request("/users/me/auth", Method.PUT, mapOf(
			"authId" to authId
		), callback = wrapCallback(true, callback))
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
		request("/users/sign-up/houses", Method.POST, mapOf(
			"houseId" to houseId,
			"authorized" to authorized,
			"owner" to owner,
			"houseHolder" to houseHolder
		), callback = object : Callback {
			override fun onResponse(call : Call, response : Response) {

				val content = response.body?.use { it.string() } ?: ""
				// This repeats the signUp handling, so the same code meanings apply: 1–399 is
				// parsed, -1 means parse failure, and other codes pass through without data.
				val response = if (response.code > 0 && response.code < 400)
				{
					try
					{
						val result = mapper.readValue(content, object : TypeReference<APIObject<User>>() {})
						APIResponse(
							code = response.code,
							content = content,
							data = result,
							headers = response.headers
						)
					}
					catch (e : Exception)
					{
						log.error(e.message, e)
						APIResponse<APIObject<User>>(
							code = -1,
							content = content,
							exception = e,
							headers = response.headers
						)
					}
				}
				else
				{
					APIResponse<APIObject<User>>(
						code = response.code,
						content = content,
						headers = response.headers
					)
				}

				log.info { response }

				// 응답 헤더로 받은 새 토큰 저장
				response.headers?.get("x-auth-token")?.let {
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
					code = 0,
					exception = e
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
		// The board id goes in the path, while editPost puts the post id in the path. For that
		// reason, this id is not a post id.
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
		request("/posts/$id/status", Method.PUT, mapOf(
			"status" to status,
			"reason" to reason
		), callback = object : Callback {
			override fun onResponse(call : Call, response : Response) {

				val content = response.body?.use { it.string() } ?: ""
				// The success body is read as APIObject<Post>, so a reply that carries a post only
				// on success still reaches the callback with data = null when the status is 400 or
				// higher.
				val response = if (response.code > 0 && response.code < 400)
				{
					try
					{
						val result = mapper.readValue(content, object : TypeReference<APIObject<Post>>() {})
						APIResponse(
							code = response.code,
							content = content,
							data = result,
							headers = response.headers
						)
					}
					catch (e : Exception)
					{
						log.error(e.message, e)
						APIResponse<APIObject<Post>>(
							code = -1,
							content = content,
							exception = e,
							headers = response.headers
						)
					}
				}
				else
				{
					APIResponse<APIObject<Post>>(
						code = response.code,
						content = content,
						headers = response.headers
					)
				}

				log.info { response }

				// 응답 헤더로 받은 새 토큰 저장
				response.headers?.get("x-auth-token")?.let {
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
					code = 0,
					exception = e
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
		// The body is serialized to a JSON string here and sent with the json media type instead
		// of being passed as a map. A null authId or reason is written as JSON null.
		request("/report/Auth", Method.POST, mapper.writeValueAsString(mapOf(
				"objectId" to authId,
				"reason" to reason
		)), mediaType = JalMediaType.json, callback = wrapStringCallback(true, callback))
	}

	companion object
	{
		// A single handler is shared by every instance, and it is created on first use of the
		// companion object from Looper.getMainLooper().
		private val uiThreadHandler = Handler(Looper.getMainLooper())
	}
}
