package co.zaldaza.android.model

enum class ObjectType {
    App,        // 앱
    User,       // 구 사용자
    Apt,        // 단지 오브젝트
    Block,      // 동 오브젝트
    House,      // 호실 (단지 사용자가 없는 경우)
    Board,      // 게시판
    Post,       // 게시물
    Comment,    // 게시물의 댓글
    Message,    // 메시지
    /**
     * Each constant names an object kind; the declaration order gives the ordinal values.
     */
    MoveReservation,    // 입주 예약 완료 등의 사용자에게 전송되는 notification 들이 있다.
    Notice,     // 컨텐츠가 있는 공지.
                // 업체, 메시지의 링크 목적지 같이 원래 존재하던 컨텐츠를 위해.
    NotificationLog,
    Vote,       // 투표 = App의 컨텐츠
    Survey,     // 설문
    VisitingVehicleReservation,
    EnhancedMr,
    SectionDivider
}
