/*
 * One weather condition: a numeric id, a short main label and a description.
 */
package com.welrovan.smart.android.weather.models;

public class Weather {
    private int id;
    private String main;
    private String description;

    public int getId() {
        return id;
    }

    public String getMain() {
        return main;
    }

    public String getDescription() {
        return description;
    }
}
