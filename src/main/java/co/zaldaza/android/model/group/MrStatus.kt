/*
 * The three mr states, each with a Korean description in desc; Apt uses Unused as its default.
 */
package co.zaldaza.android.model.group

import java.io.Serializable

enum class MrStatus(val desc: String): Serializable {
    Unused("입주예약 사용하지 않는 상태"),
    Opened("입주예약신청 진행중"),
    Closed("입주예약신청 종료됨");
}
