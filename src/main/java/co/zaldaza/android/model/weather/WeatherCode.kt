/*
 * Lists the weather conditions, each with a Korean display label. The AM/PM pairs share a label
 * and differ only in the icon Weather.getWeatherImage picks.
 */
package co.zaldaza.android.model.weather

enum class WeatherCode(val desc: String) {
    SunnyAM("맑음"),
    SunnyPM("맑음"),

    PartlyCloudyAM("구름 많음"),
    PartlyCloudyPM("구름 많음"),

    Cloudy("흐림"),

    Drizzle("비 조금"),
    Rain("비"),

    LittleSnow("눈 조금"),
    Snow("눈"),

    LittleSleetRain("비/눈 조금"),
    SleetRain("비/눈");

    /**
     * Returns the same text as desc through an exhaustive when, so adding a constant requires a
     * branch here as well as a label.
     */
    fun getDescription(): String {
        return when(this) {
            SunnyAM -> "맑음"
            SunnyPM -> "맑음"

            PartlyCloudyAM -> "구름 많음"
            PartlyCloudyPM -> "구름 많음"

            Cloudy -> "흐림"

            Drizzle -> "비 조금"
            Rain -> "비"

            LittleSnow -> "눈 조금"
            Snow -> "눈"

            LittleSleetRain -> "비/눈 조금"
            SleetRain -> "비/눈"
        }
    }
}
