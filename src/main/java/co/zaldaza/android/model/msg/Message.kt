package co.zaldaza.android.model.msg

import co.zaldaza.android.model.user.User
import java.io.Serializable
import java.util.Date

/**
 * 쪽지 모델
 *  created {
 *            "id":139195,
 *            "hostCode":"600008",
 *            "hostName":"샘플 단지",
 *            "from":{
 *                "id":17,
 *                "name":"admin@mail.example",
 *                "email":"admin@mail.example",
 *                "phone":"82-10-0000-0001"
 *            },
 *            "to":[
 *                {
 *                    "id":6103145,
 *                    "name":"홍길동",
 *                    "email":"",
 *                    "phone":"+82-10-0000-0000"
 *                }
 *            ],
 *            "text":"[초기등록 완료]\n안녕하세요. ㄱㄱㄱ님!!\n\n현재 계신 건물의 관리사무소 안내\n입니다.\n\n•연락처\n : 02-000-0000\n\n 다른건물(sdf)의 관리사무소 연락처\n를 알고 싶다면,\n\n현재 거주중인 건물의 [커뮤니티 > 관\n리사무소 > 기타관리사무소] 에서\n확인하실 수 있습니다.\n\n감사합니다!!",
 *            "createdDate":"2018-02-05 07:44:22",
 *            "lastReadDate":null,
 *            "deleted":false,
 *            "refMsgId":null,
 *            "group":"group1",
 *            "canReply":false,
 *            "files":[]
 *        }
 */
class Message: Serializable {
    /**
     * id, from, createdDate and deleted have private setters, so outside code only reads them and
     * they are set from inside the class, for example by deserialization.
     */
    var id = 0
        private set
    var from: User? = null
        private set
    /**
     * text is a val initialized to "" and canReply a val initialized to true, so plain Kotlin code
     * cannot change them after construction; a message built without data reads as empty text that
     * can be replied to.
     */
    val text = ""
    var createdDate: Date? = null
        private set
    /**
     * read is the only publicly settable flag, so it can be flipped locally, for example when a
     * message is opened.
     */
    var read: Boolean = false
    var deleted: Boolean = false
        private set
    val canReply: Boolean = true
}
