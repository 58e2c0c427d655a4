package co.zaldaza.android.model.msg

import co.zaldaza.android.model.ObjectType
import java.io.Serializable
import java.util.Date

/**
 * 알림 모델
 *  data 요청시 {
 * "total": 9,
 * "data": [
 * {
 * "id": "349991",
 * "subject": "http://sample.example/v3.0/sub/partners_assistance.asp 127.0.0",
 * "contentType": "home",
 * "contentId": "1781",
 * "text": "http://sample.example/v3.0/sub/partners_assistance.asp 127.0.0.1",
 * "createdDate": "2020-01-17 00:00:00",
 * "read": false,
 * "deleted": false,
 * "url": null
 * },
 */
class Notification: Serializable {
    /**
     * The sample sends id and contentId as strings such as "349991", while these fields are Int,
     * so the JSON mapping must convert them.
     */
    var id = 0
        private set
    /**
     * subject and text are vals holding "", so plain Kotlin code cannot reassign them.
     */
    val subject = ""
    var contentType: ObjectType? = null
    var contentId: Int? = null
    var headerTitle: String? = null
    var logType: String? = null
    val text = ""
    var createdDate: Date? = null
        private set
    var read: Boolean = false
    var deleted: Boolean = false
        private set
    var url: String? = null
    var openUrl : String? = null
}
