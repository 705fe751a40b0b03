/*
 * Latitude and longitude, boxed so they stay null when the JSON lacks them.
 */
package com.welrovan.smart.android.weather.models;

public class Coord {
    private Double lat;
    private Double lon;

    public Double getLat() {
        return lat;
    }

    public Double getLon() {
        return lon;
    }
}
