package co.zaldaza.android.model.board

import java.io.Serializable

class PostCategory : Serializable {

    /** 분류번호 */
    var id: Int = 0

    /** 분류가 딸린 게시판 번호 */
    var boardId: Int = 0

    /**
     * Ordering key within a board; uniqueness is not enforced here.
     */
    var order: Int = 0

    /** 보더 여부 (일반 분류와 달리 판단함) */
    var divider: Boolean = false

    /** 분류명 */
    var name: String = ""

    /** 분류를 생성하고 수정할 수 있는 레벨 제한 */
    var writeResidentLvl: Int = 0

    /** 분류를 생성하고 수정할 수 있는 레벨 제한 */
    var writeManagerLvl: Int = 0

    /** 분류 생성 및 작성 가능 여부 */
    var canWrite: Boolean = false

    /**
     * canWrite is left out of this output.
     */
    override fun toString(): String {
        return "PostCategory(id=$id, divider=$divider, name='$name', boardId=$boardId, order=$order, writeResidentLvl=$writeResidentLvl, writeManagerLvl=$writeManagerLvl)"
    }

}
