package co.zaldaza.android.model.msg

/**
 * desc is display text and imagePath a path that starts with "/common/".
 */
enum class NotificationLogType (val desc: String, val imagePath: String){
    /**
     * 입주예약 완료
     */
    MoveReservationCompletion("입주예약 완료", "/common/move_reservation_completion.png"),

    /**
     * 입주예약 취소
     */
    MoveReservationCancellation("입주예약 취소", "/common/move_reservation_cancellation.png"),

    /**
     * 입주예약 도래
     */
    MoveReservationArriving("입주예약 도래", "/common/move_reservation_arriving.png"),

    /**
     * 문의 접수됨
     */
    InquiryRequested("문의 접수됨", "/common/inquiry_requested.png"),

    /**
     * 문의 처리중
     */
    InquiryProcessing("문의 처리중", "/common/inquiry_processing.png"),
    /**
     * 문의 해결됨
     */
    InquiryResolved("문의 해결됨", "/common/inquiry_resolved.png"),

    /**
     * 거주민이 문의에 답글
     */
    InquiryResidentCommented("거주민이 문의에 답글", "/common/inquiry_resident_commented.png"),

    /**
     * 관리사무소에서 문의에 답글
     */
    InquiryManagerCommented("관리사무소에서 문의에 답글", "/common/inquiry_manager_commented.png"),

    /**
     * 알림
     */
    Notice("관리사무소 알림", "/common/notice.png"),

    /**
     * 공지사항 등록
     */
    NoticeIsPosted("새로운 공지사항 등록", "/common/notice_is_posted.png"),

    /**
     * 신규 노선 개설 알림
     */
    NoticeNewBusRoute("신규 노선 개설 알림", "/common/new_bus_route.png"),

    /**
     * 임대료 요청
     */
    ChargeRent("임대료 청구", "/common/charge_rent"),

    /**
     * 관리비 요청
     */
    ChargeMaintenance("관리비 청구", "/common/charge_maintenance"),

    /**
     * 설문 개설
     */
    SurveyIsOpened("설문 공개", "/common/survey_is_opened.png"),

    /**
     * 설문 기간 연장
     */
    SurveyExtension("설문 기간 연장", "/common/survey_endDate_extension.png"),

    /**
     * 투표 개설
     */
    VoteIsOpened("투표 공개", "/common/survey_is_opened.png"),

    /**
     * 해피콜
     */
    HappyCall("해피콜", "/common/survey_is_opened.png"),

    /**
     * 방문차량 예약 승인
     */
    VvrAccepted("방문차량 예약 승인", "/common/vvr_accepted.png"),

    /**
     * 방문차량 예약 거절
     */
    VvrRejected("방문차량 예약 거절", "/common/vvr_rejected.png"),

    /**
     * 방문차량 예약 취소
     */
    VvrCanceled("방문차량 예약 취소", "/common/vvr_canceled.png"),

    /**
     * 방문차량 예약 완료
     */
    VvrReserved("방문차량 예약 완료", "/common/vvr_reserved.png"),

    /**
     * 방문차량 예약 신청 알림
     */
    VvrRequested("방문차량 예약 신청 알림", "/common/vvr_requested.png"),
}
