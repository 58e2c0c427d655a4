package co.zaldaza.android.model.weather

import java.io.Serializable

/**
 * Plain holder for the current conditions; Serializable so it can be passed in a Bundle or Intent
 * extra.
 */
class CurrentWeather: Serializable {
    // 기온
    var temper: Double = 0.0

    // 전일 대비 기온
    var temperDiff: Double = 0.0

    // 기온 설명
    var temperDiffDesc: String = ""

    // 날씨 코드
    var weatherCode: String = ""

    // 날씨 설명
    var weatherDesc: String = ""

    // 날씨 아이콘
    var weatherIconUrl: String = ""

    // 뇌우
    var thunderstroke: Boolean = false
}
