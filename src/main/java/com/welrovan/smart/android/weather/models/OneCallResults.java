/*
 * Gson fills these fields by reflection, and there are no setters, so the object is only read
 * after parsing. Primitive fields stay 0 when the JSON lacks them, while object fields stay null.
 * SunWindView treats timezone as an offset from UTC in seconds.
 */
package com.welrovan.smart.android.weather.models;

import java.util.List;

/**
 * The current-weather answer of the weather API, as Gson reads it.
 */
public class OneCallResults {
    private List<Weather> weather;
    private Main main;
    private Sys sys;
    private Clouds clouds;
    private Coord coord;
    private long dt;
    private int timezone;
    private int visibility;
    private String name;

    public List<Weather> getWeather() {
        return weather;
    }

    public Main getMain() {
        return main;
    }

    public Sys getSys() {
        return sys;
    }

    public Clouds getClouds() {
        return clouds;
    }

    public Coord getCoord() {
        return coord;
    }

    public long getDt() {
        return dt;
    }

    public int getTimezone() {
        return timezone;
    }

    public int getVisibility() {
        return visibility;
    }

    public String getName() {
        return name;
    }
}
