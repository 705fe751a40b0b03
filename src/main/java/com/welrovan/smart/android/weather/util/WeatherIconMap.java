package com.welrovan.smart.android.weather.util;

import com.welrovan.smart.android.weather.widget.dynamicweather.BaseDrawer;

/**
 * Maps the weather API's condition ids (2xx thunder, 3xx drizzle, 5xx rain, 6xx snow, 7xx fog, 800
 * clear, 80x clouds) to the art tag, the dynamic background and the weather-icons glyph.
 */
public class WeatherIconMap {

    public static boolean isNight(long sunrise, long sunset) {
        long now = System.currentTimeMillis() / 1000;
        return now < sunrise || now > sunset;
    }

    private static String group(int id) {
        if (id >= 200 && id < 300) return "thunder";
        if (id >= 300 && id < 400) return "drizzle";
        if (id >= 500 && id < 600) return "rain";
        if (id >= 600 && id < 700) return "snow";
        if (id >= 700 && id < 800) return "fog";
        if (id == 800) return "clear";
        return "clouds";
    }

    /**
     * The WeatherImageView tag: the condition, with "_night" for a clear night.
     */
    public static String getOpenWatherTag(int id, boolean isNight) {
        String group = group(id);
        return group.equals("clear") && isNight ? "clear_night" : group;
    }

    public static BaseDrawer.Type convertWeatherType(int id, boolean isNight) {
        switch (group(id)) {
            case "thunder":
            case "drizzle":
            case "rain":
                return isNight ? BaseDrawer.Type.RAIN_N : BaseDrawer.Type.RAIN_D;
            case "snow":
                return isNight ? BaseDrawer.Type.SNOW_N : BaseDrawer.Type.SNOW_D;
            case "fog":
                return isNight ? BaseDrawer.Type.FOG_N : BaseDrawer.Type.FOG_D;
            case "clear":
                return isNight ? BaseDrawer.Type.CLEAR_N : BaseDrawer.Type.CLEAR_D;
            default:
                return isNight ? BaseDrawer.Type.CLOUDY_N : BaseDrawer.Type.CLOUDY_D;
        }
    }

    /**
     * The glyph of the weather-icons font for the condition.
     */
    public static String getIconOpen(int id, boolean isNight) {
        switch (group(id)) {
            case "thunder":
                return "\uf01e";
            case "drizzle":
                return "\uf01c";
            case "rain":
                return "\uf019";
            case "snow":
                return "\uf01b";
            case "fog":
                return "\uf014";
            case "clear":
                return isNight ? "\uf02e" : "\uf00d";
            default:
                return isNight ? "\uf086" : "\uf002";
        }
    }
}
