package co.zaldaza.android.model.board

import co.zaldaza.android.view.board.common.adapter.CommuItemType
import java.io.Serializable

/**
 * 게시글, 건의사항, 달력 + 주차 모두 여기서 관리
 */
class PostDTO (

    val post: Post? = null,
    var type: CommuItemType = CommuItemType.Nomal,

    val groupDate: String? = null,

    /**
     * 1. new 단체의 첫번째 달력 -> 0
     * 2. group 중 달력 -> 1
     * 3. group 중 주차 -> 2
     * 4. new 단체의 첫번째 건의사항  -> 0
     * 5. group 중 건의사항 -> 1
     *
     * 1,2,4,5 중에 마지막 게시물 -> 1씩 추가함
     */
    var groupIndex: Int? = null
) : Serializable
