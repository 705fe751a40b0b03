/*
 * Reads and writes the weather settings in one private SharedPreferences file: the unit string,
 * the location switch and the last update time. Every call fetches the file again through prefs.
 * Writes use apply, so they are saved in the background.
 */
package com.welrovan.smart.android.weather.common;

import android.content.Context;
import android.content.SharedPreferences;

public class WeatherPreference implements Constants {
    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS_WEATHER, Context.MODE_PRIVATE);
    }

    /**
     * "metric" or "imperial"; metric unless chosen otherwise.
     */
    public static String getTemperatureUnit(Context context) {
        return prefs(context).getString(KEY_UNIT, "metric");
    }

    public static void saveTemperatureUnit(Context context, boolean metric) {
        prefs(context).edit().putString(KEY_UNIT, metric ? "metric" : "imperial").apply();
    }

    public static boolean isUseLocationEnabled(Context context) {
        // Location use counts as on until it has been turned off.
        return prefs(context).getBoolean(KEY_USE_LOCATION, true);
    }

    public static void setUseLocationEnabled(Context context, boolean enabled) {
        prefs(context).edit().putBoolean(KEY_USE_LOCATION, enabled).apply();
    }

    /**
     * Stores the current wall-clock time, in milliseconds since the epoch.
     */
    public static void saveLastUpdateTimeMillis(Context context) {
        prefs(context).edit().putLong(KEY_LAST_UPDATE, System.currentTimeMillis()).apply();
    }
}
