/*
 * Lists the notification channels with their ids, Korean user-visible names and descriptions.
 * toChannel builds an Android NotificationChannel at default importance.
 */
package co.zaldaza.android.lib

import android.app.NotificationChannel
import android.app.NotificationManager

enum class ChannelType(val channelId: String, val channelName: String, val channelDesc: String) {
    Important("important", "중요 알림", "관리사무소 공지 등 중요한 알림 제어"),
    Chat("chat", "채팅 알림", "앱이 실행 중일 때, 채팅 알림 제어"),
    Post("post", "게시글 알림", "게시글 관련 알림 제어"),
    /**
     * Etc and Default leave the channel description empty.
     */
    Etc("etc", "기타 알림", ""),
    Default("Jalsalda", "잘살아보세", "");

    /**
     * The NotificationChannel constructor requires Android API 26 or later.
     */
    fun toChannel(): NotificationChannel {
        return NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_DEFAULT).apply {
            description = channelDesc
        }
    }
}
