/*
 * A single short-range forecast entry. The time, code, thunder flag and min/max temperatures stay
 * null unless set.
 */
package co.zaldaza.android.model.weather

import java.io.Serializable
import java.util.Date

class WeatherForecast: Serializable {
    var date: Date = Date()
    var time: Int? = null
    var temper: Double = 0.0
    var weatherCode: String? = null
    var weatherIconUrl: String = ""
    /**
     * A null here makes Weather.getWeatherImage return the error icon, even when weatherCode is
     * valid.
     */
    var thunderstroke: Boolean? = null
    var maxTemper: Double? = null
    var minTemper: Double? = null
}
