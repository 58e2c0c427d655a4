package co.zaldaza.android.lib.webview

/**
 * Constant names are exact text, so renaming one changes what it matches.
 */
enum class ActionType {
    ScreenOpen,
    OpenSetting,
    Refresh, // 새로고침
    DeviceUse,
    Toast, // 토스트 실행
    ScreenClose, // 화면단 닫기
    OpenExternalApp, // 외부앱 열기
    SetVisibleBottomNavi,
    PlaySound,
}
