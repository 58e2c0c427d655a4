package co.zaldaza.android.model.etc

/**
 * 아파트별 홈 메뉴 정보
 */
data class HomeMenu(val aptId:Int, val type: String,
                    val text: String? = null,
                    val iconURL:String? = null,
                    val linkURL: String? = null,
                    val status: HomeMenuStatus = HomeMenuStatus.Hidden)
