package co.zaldaza.android.lib

/**
 * Key names for stored preferences; changing a value loses data saved under the old key.
 */
object PrefKeys {

    val accessToken = "AccessToken" // 액세스토큰 정보를 저장한다.
    val deviceToken = "DeviceToken" // 디바이스 토큰 정보를 저장한다.
    val me = "Me" // 나의 정보를 저장한다.

    val SelectedApt = "SelectedApt" // 현재 선택한 우리동네를 저장한다.
    val selectedBoard = "SelectedBoard" // 현재 선택한 게시판을 저장한다.

    val APIEndpoint = "APIEndpoint" // 현재 사용중인 API 서버 주소를 저장한다.
    val SSREndpoint = "SSREndpoint" // 현재 사용중인 SSR 서버 주소를 저장한다.
    val patrolEndpoint = "PatrolEndpoint" // 현재 사용중인 순찰 서버 주소를 저장한다.

    val ignoredPopup = "IgnoredPopup" // 무시한 팝업 정보를 저장한다.
    val passOnboarding = "PassOnboarding" // 온보딩 통과 여부를 저장한다.
}
