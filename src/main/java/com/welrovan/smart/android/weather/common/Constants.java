/*
 * Names the weather preferences file and the keys WeatherPreference reads and writes.
 */
package com.welrovan.smart.android.weather.common;

/**
 * Keys of the weather preferences.
 */
public interface Constants {
    String PREFS_WEATHER = "_weather";
    String KEY_UNIT = "unit";
    String KEY_USE_LOCATION = "use_location";
    String KEY_LAST_UPDATE = "last_update";
}
