/*
 * Holds the cloud value of the weather answer, which Gson fills by reflection.
 */
package com.welrovan.smart.android.weather.models;

public class Clouds {
    private int all;

    public int getAll() {
        return all;
    }
}
