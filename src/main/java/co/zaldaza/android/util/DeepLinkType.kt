/*
 * Deep-link destinations, each with a Korean label naming the tab or screen it opens.
 */
package co.zaldaza.android.util

enum class DeepLinkType(val desc: String) {
    Home("홈 Tab"),
    Board("게시판 Tab"),
    Post("게시글"),
    Billing("고지서 Tab"),
    More("더보기 Tab"),
    Web("웹뷰"),
    AuthList("단지전환"),
    Notification("알림함"),
    Login("로그인,"),
    MarketingTerms("마케팅 수신 정보 약관"),
}
