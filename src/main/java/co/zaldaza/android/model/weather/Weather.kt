/*
 * Holds one location's weather as a current snapshot plus a list of short-range forecasts, all
 * Serializable so the graph can be serialized as a whole. The companion turns a weather code
 * string and a thunder flag into a drawable resource id. It matches each code against the names of
 * the WeatherCode constants and returns a 32-size icon, which is used for both current and
 * forecast entries.
 */
package co.zaldaza.android.model.weather

import co.zaldaza.android.R

import java.io.Serializable

class Weather: Serializable {
    var location: String = ""
    var current: CurrentWeather? = null
    var shortForecast: ArrayList<WeatherForecast> = arrayListOf()

    companion object {
        // Each branch compares the string to a WeatherCode constant's toString, which is the enum
        // name because WeatherCode does not override it, so matching is exact and case-sensitive.
        // For example, "Cloudy" with withThunder false gives ic_weather_cloudy_32. A null for
        // either argument, or a code outside the eleven names, falls through to the error icon.
        fun getWeatherImage(weatherCode: String?, withThunder: Boolean?): Int {
            // Default kept when no branch matches, including the null cases checked just below.
            var result = R.drawable.ic_weather_error_32
            if (weatherCode != null && withThunder != null) {
                // AM codes map to day icons and PM codes to night icons; the other codes have no
                // day/night split.
                if (weatherCode == WeatherCode.SunnyAM.toString()) {
                    result =
                        if (withThunder) R.drawable.ic_weather_thunder_sunny_day_32 else R.drawable.ic_weather_sunny_day_32
                } else if (weatherCode == WeatherCode.SunnyPM.toString()) {
                    result =
                        if (withThunder) R.drawable.ic_weather_thunder_clear_night_32 else R.drawable.ic_weather_clear_night_32
                } else if (weatherCode == WeatherCode.PartlyCloudyAM.toString()) {
                    result =
                        if (withThunder) R.drawable.ic_weather_thunder_cloudy_day_32 else R.drawable.ic_weather_cloudy_day_32
                } else if (weatherCode == WeatherCode.PartlyCloudyPM.toString()) {
                    result =
                        if (withThunder) R.drawable.ic_weather_thunder_cloudy_night_32 else R.drawable.ic_weather_cloudy_night_32
                } else if (weatherCode == WeatherCode.Cloudy.toString()) {
                    result =
                        if (withThunder) R.drawable.ic_weather_thunder_cloudy_32 else R.drawable.ic_weather_cloudy_32
                } else if (weatherCode == WeatherCode.Drizzle.toString()) {
                    result =
                        if (withThunder) R.drawable.ic_weather_thunder_rain_32 else R.drawable.ic_weather_rain_32
                } else if (weatherCode == WeatherCode.Rain.toString()) {
                    result =
                        if (withThunder) R.drawable.ic_weather_thunder_rian_heavy_32 else R.drawable.ic_weather_rian_heavy_32
                } else if (weatherCode == WeatherCode.LittleSnow.toString()) {
                    result =
                        if (withThunder) R.drawable.ic_weather_thunder_snow_32 else R.drawable.ic_weather_snow_32
                } else if (weatherCode == WeatherCode.Snow.toString()) {
                    result =
                        if (withThunder) R.drawable.ic_weather_thunder_snow_heavy_32 else R.drawable.ic_weather_snow_heavy_32
                } else if (weatherCode == WeatherCode.LittleSleetRain.toString()) {
                    result =
                        if (withThunder) R.drawable.ic_weather_thunder_rainandsnow_32 else R.drawable.ic_weather_rainandsnow_32
                } else if (weatherCode == WeatherCode.SleetRain.toString()) {
                    result =
                        if (withThunder) R.drawable.ic_weather_thunder_rainandsnow_heavy_32 else R.drawable.ic_weather_rainandsnow_heavy_32
                }
            }
            return result
        }
    }
}
