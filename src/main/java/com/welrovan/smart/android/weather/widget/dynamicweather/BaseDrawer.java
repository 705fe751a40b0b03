/*
 * Each sky Type carries a top and a bottom ARGB colour, which WeatherView draws as a vertical
 * gradient. WeatherIconMap picks the type from the condition and from whether it is night.
 */
package com.welrovan.smart.android.weather.widget.dynamicweather;

/**
 * The skies WeatherView draws, each a gradient from top to bottom.
 */
public abstract class BaseDrawer {
    public enum Type {
        /**
         * UNKNOWN_D is the sky WeatherView draws until setDrawerType is called.
         */
        UNKNOWN_D(0xFF4A7AB8, 0xFF8AB4E0),
        CLEAR_D(0xFF2D8AE0, 0xFF8DC9F5),
        CLEAR_N(0xFF0B1A3A, 0xFF27407A),
        CLOUDY_D(0xFF5E7A96, 0xFFA5B8CA),
        CLOUDY_N(0xFF1F2A38, 0xFF45556A),
        RAIN_D(0xFF3E5468, 0xFF7A8EA0),
        RAIN_N(0xFF141E28, 0xFF34475A),
        SNOW_D(0xFF8FA7BF, 0xFFD6E2EE),
        SNOW_N(0xFF2A3850, 0xFF5A6E8A),
        FOG_D(0xFF8A949E, 0xFFC4CAD0),
        FOG_N(0xFF30363C, 0xFF5A6066);

        public final int top;
        public final int bottom;

        Type(int top, int bottom) {
            this.top = top;
            this.bottom = bottom;
        }
    }
}
