package co.zaldaza.android.lib.webview

/**
 * Each constant's name is what valueOf accepts, so renaming one changes the string it matches.
 */
enum class OnEventActionType {

    /**
     * 테스트
     */
    Test,

    /**
     * 순찰시작
     */
    PatrolStart,

    /**
     * 거점체크인
     */
    PatrolSpotCheckIn,

    /**
     * 순찰종료
     */
    PatrolStop,

    /**
     * 로그아웃
     */
    Logout,

    /**
     * 로그인 토큰 변경
     */
    ChangeAuth,

    /**
     * 위치 권한 변경
     */
    LocationPermission,

    /**
     * 회원가입완료
     */
    SignUpCompleted
}
