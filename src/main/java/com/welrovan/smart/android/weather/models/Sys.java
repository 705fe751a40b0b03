/*
 * Sunrise and sunset in seconds since the epoch, which SunWindView formats as local times, plus
 * the country.
 */
package com.welrovan.smart.android.weather.models;

public class Sys {
    private long sunrise;
    private long sunset;
    private String country;

    public long getSunrise() {
        return sunrise;
    }

    public long getSunset() {
        return sunset;
    }

    public String getCountry() {
        return country;
    }
}
