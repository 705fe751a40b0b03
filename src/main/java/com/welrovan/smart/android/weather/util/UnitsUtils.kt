package com.welrovan.smart.android.weather.util

import android.content.Context
import com.welrovan.smart.android.weather.common.WeatherPreference
import java.util.Locale
import kotlin.math.roundToInt

/**
 * Values of the weather API, which answers in imperial units, shown in the preferred units.
 */
object UnitsUtils {
    fun getPreferredUnits(context: Context): Units =
        if (WeatherPreference.getTemperatureUnit(context) == "metric") Units.METRIC else Units.IMPERIAL

    fun getTemperatureInt(fahrenheit: Double, context: Context): Int =
        if (getPreferredUnits(context) == Units.METRIC) ((fahrenheit - 32) * 5 / 9).roundToInt() else fahrenheit.roundToInt()

    fun getDegreesUnits(context: Context): String =
        if (getPreferredUnits(context) == Units.METRIC) "°C" else "°F"

    /**
     * Visibility in metres as kilometres or miles, to one decimal.
     */
    fun visibilityToUnit(metres: Int, context: Context): String =
        if (getPreferredUnits(context) == Units.METRIC) String.format(Locale.getDefault(), "%.1f km", metres / 1000.0)
        else String.format(Locale.getDefault(), "%.1f mi", metres / 1609.344)
}
