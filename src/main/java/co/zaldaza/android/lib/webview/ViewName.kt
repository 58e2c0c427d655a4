package co.zaldaza.android.lib.webview

/**
 * Name matching is exact, so renaming or removing a constant breaks any sender using the old name.
 */
enum class ViewName {
    AuthList,//인증목록
    Notification,//알림
    MarketDetail,//상거래상세
    BoardDetail,//게시물상세
    Board,//소통 (게시판)
    Main,//메인화면
    NoticePost,//공지사항 쓰기
    DutyPost,//담당업무 쓰기
    MarketDialog,//상거래
    Vote,//투표
    Move,//세대이동
    Login,//로그인
    WebApp,
    NoticeMore,//공지사항 더보기
    DutyMore,//담당업무 더보기
    WebView,//웹뷰
    PhoneBook,//전화번호부
    Survey,//설문조사
    ServiceReservation,//서비스 예약
    VisitingVehicle,//방문차량
    SatisfactionEvaluation,//관리사무실 만족도
    SharingMarket,//나눔장터
    ActualInformation,//실제정보
    LobbyDoor, //공동현관
    Broadcast,//방송
    BroadcastMore,//방송 상세
    Banner,//신규 배너
    Corona,
    BroadcastPost,
    DcLocalGovMore,
    DcLocalGovPost,
    BottomSheet
}
