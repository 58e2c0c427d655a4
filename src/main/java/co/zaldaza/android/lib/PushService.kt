/*
 * Receives Firebase Cloud Messaging pushes and turns each one into a system notification. Tapping
 * the notification opens a screen chosen from the payload's type and ids. onMessageReceived passes
 * either the notification block or, when that block is absent, only the data map to
 * sendNotification. sendNotification reads the stored user to decide whether the push belongs to
 * the selected authority and apartment, picks the target activity and channel, then assigns a
 * notification id. A new token is only stored in preferences.
 */
package co.zaldaza.android.lib

import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.media.RingtoneManager
import android.os.Build
import android.util.Log
import androidx.core.app.NotificationCompat
import co.zaldaza.android.R
import co.zaldaza.android.__temp.activities.MessageActivity
import co.zaldaza.android.api.APIManager
import co.zaldaza.android.api.mapper
import co.zaldaza.android.lib.webview.MyTownWebView
import co.zaldaza.android.model.board.BoardType
import co.zaldaza.android.model.user.User
import co.zaldaza.android.util.DeepLinkUtil
import co.zaldaza.android.util.WebViewActivity
import co.zaldaza.android.view.MainActivity
import co.zaldaza.android.view.SplashActivity
import co.zaldaza.android.view.bill.BillActivity
import co.zaldaza.android.view.board.common.BoardDetailActivity
import co.zaldaza.android.view.home.MoveActivity
import co.zaldaza.android.view.home.VoteActivity
import co.zaldaza.android.view.notification.NotificationActivity
import com.fasterxml.jackson.core.type.TypeReference
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import mu.KotlinLogging

class PushService : FirebaseMessagingService() {
	val pref by lazy { AppPref(this) }
	private val api by lazy { APIManager(this) }
	val log = KotlinLogging.logger { }

	/**
	 * Counter behind the rotating ids for non-chat notifications; it lives only as long as this
	 * service instance.
	 */
	var notiId = 0
	/**
	 * Set on each sendNotification call from stored preferences.
	 */
	var user: User? = null
	override fun onMessageReceived(remoteMessage: RemoteMessage) {
		Log.d(TAG, "From: ${remoteMessage.from}")

		// A push with a notification block but no body is dropped; a push without the block is
		// rendered from its data map.
		if (remoteMessage.notification == null) {
			Log.d(TAG, "Message data payload: " + remoteMessage.data)
			sendNotification(null, remoteMessage.data)
		} else {
			remoteMessage.notification?.let {
				Log.d(TAG, "Message Notification Body: ${it.body}")
				if (it.body != null) {
					sendNotification(it, remoteMessage.data)
				}
			}
		}
	}

	override fun onNewToken(token: String) {
		Log.d(TAG, "Refreshed token: $token")
		sendRegistrationToServer(token)
	}

	private fun sendRegistrationToServer(token: String) {
		// Only saves the token under PrefKeys.deviceToken; nothing here contacts a server.
		pref.put(PrefKeys.deviceToken, token)
	}

	private fun sendNotification(messageBody: RemoteMessage.Notification?, data: MutableMap<String, String>) {

		// The signed-in user is stored as JSON under PrefKeys.me; a missing or unparsable value
		// leaves user null, which later makes any authId or aptId count as a mismatch.
		val userStr = pref.getString(PrefKeys.me, null)
		user = if (userStr != null) {
			try {
				mapper.readValue(userStr, object : TypeReference<User>() {})
			} catch (ex: Exception) {
				null
			}
		} else null

		// Without a type, the tap opens the splash screen with no extras and the Default channel.
		var intent = Intent(this, SplashActivity::class.java)
		val type = data["type"]
		val authId = data["authId"]
		val aptId = data["aptId"]
		val openUrl = data["openUrl"]
		var channelType = ChannelType.Default
		if (type != null) {
			// Push meant for another authority or apartment: hand the whole payload to the splash screen
			if (authId != null && authId.toInt() != user?.selectedAuthId) {
				intent = Intent(this, SplashActivity::class.java)

				data.forEach{ (key, value) ->
					intent.putExtra(key, value)

				}
			} else if (aptId == null || !(aptId.toInt() != user?.selectedAptId)) {
				// A non-chat push carrying openUrl goes straight to the web view, skipping the
				// type-specific targets and keeping the Default channel.
				if (openUrl != null && type != "Chat") {
					intent = Intent(this, WebViewActivity::class.java)
					intent.putExtra("url", openUrl)
					intent.putExtra("title", data["headerTitle"])
				} else {
					when (type) {
						"NewNotification" -> {
							intent = Intent(this, NotificationActivity::class.java)
							channelType = ChannelType.Important
						}
						"NewPost", "NewComment", "NewRequestPost", "RequestStatusUpdated" -> {
							channelType = ChannelType.Post
							intent = Intent(this, BoardDetailActivity::class.java)
							intent.putExtra("id", data["postId"]?.toInt())
						}
						"NewMessage" -> {
							intent = Intent(this, MessageActivity::class.java)
						}
						"HotBoard" -> {
							channelType = ChannelType.Etc
							intent = Intent(this, MainActivity::class.java)
							intent.putExtra("moveTab", "1")
							// This shared value is set when the push arrives, not when it is
							// tapped.
							DeepLinkUtil.boardType = BoardType.Popular
						}
						"Vote" -> {
							channelType = ChannelType.Important
							intent = Intent(this, VoteActivity::class.java)
						}
						"Chat" -> {
							channelType = ChannelType.Chat
							intent = Intent(this, WebViewActivity::class.java)
							intent.putExtra("fetchCookie", true)
							intent.putExtra("url", data["openUrl"])
							intent.putExtra("title", data["headerTitle"])
							intent.putExtra("chatRoomIdInPush", data["chatRoomId"])
						}
						"MoveReservation" -> {
							channelType = ChannelType.Important
							intent = Intent(this, MoveActivity::class.java)
							intent.putExtra("isPush", true)
						}
						"Broadcast" -> {
							channelType = ChannelType.Important
							intent = Intent(this, WebViewActivity::class.java)
							intent.putExtra("fetchCookie", true)
							intent.putExtra("url", data["url"])
							intent.putExtra("title", "지난방송")
						}
						"HappyCall" -> {
							channelType = ChannelType.Etc
							intent = Intent(this, WebViewActivity::class.java)
							intent.putExtra("fetchCookie", true)
							intent.putExtra("url", data["url"])
							intent.putExtra("title", "민원 만족도 평가")
						}
						"Bill" -> {
							channelType = ChannelType.Important
							intent = Intent(this, BillActivity::class.java)
						}
						"Web", "web" -> {
							channelType = ChannelType.Etc
							intent = Intent(this, SplashActivity::class.java)
						}
						else -> {
							channelType = ChannelType.Etc
							intent = Intent(this, SplashActivity::class.java)
						}
					}
				}
			} else {
				intent = Intent(this, SplashActivity::class.java)

				data.forEach{ (key, value) ->
					intent.putExtra(key, value)

				}
			}
		}

		// Pushes with openUrl and chat pushes bring an existing instance forward by clearing the
		// activities above it; all others start a new task and clear the existing one.
		if (openUrl != null || type == "Chat") {
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
		} else {
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
		}


		val title: String?
		val body: String?
		if (messageBody != null) {
			title = messageBody.title
			body = messageBody.body
		} else {
			title = data["notification.title"]
			body = data["notification.body"]
		}

		val defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)

		val notificationBuilder = NotificationCompat.Builder(this, channelType.channelId)
				.setSmallIcon(R.mipmap.ic_launcher_small)
				.setContentTitle(title)
				.setContentText(body)
				.setAutoCancel(true)
				.setSound(defaultSoundUri)
				.setStyle(NotificationCompat.BigTextStyle().bigText(body))
		val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
		// Channels only exist from Android O; the channel is registered before each notify.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			notificationManager.createNotificationChannel(channelType.toChannel())
		}

		val chatRoomId = data["chatRoomId"]?.toIntOrNull()
		val notificationId: Int

		// Chat pushes use the room id, so messages from one room replace each other; when
		// shouldPushService is off and that same room is currently open, nothing is shown.
		if (chatRoomId != null && type == "Chat") {
			if (MyTownWebView.shouldPushService) {
				notificationId = chatRoomId
			} else if (MyTownWebView.currentChatRoomId != null && chatRoomId == MyTownWebView.currentChatRoomId) {
				return
			} else {
				notificationId = chatRoomId
			}
		} else {
			// Other pushes cycle through ids 1 to 5 (notiId 0 gives 1, 4 gives 5, 5 gives 1
			// again), so a sixth replaces the one that took id 1.
			notificationId = notiId++ % 5 + 1
		}

		// The request code is the notification's id, so each visible notification keeps its own push's
		// extras; FLAG_UPDATE_CURRENT gives them to the one that replaces another under that id, and
		// FLAG_ONE_SHOT means each PendingIntent can fire only once.
		val pendingIntent = PendingIntent.getActivity(this, notificationId, intent, PendingIntent.FLAG_ONE_SHOT or PendingIntent.FLAG_UPDATE_CURRENT)
		notificationManager.notify(notificationId, notificationBuilder.setContentIntent(pendingIntent).build())
	}

	companion object {
		private const val TAG = "MyFirebaseMsgService"
	}
}
