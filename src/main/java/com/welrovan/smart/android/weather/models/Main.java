/*
 * Holds the temperature, felt temperature and humidity of the answer. SerializedName maps the JSON
 * key feels_like onto feelsLike, and a missing value stays null.
 */
package com.welrovan.smart.android.weather.models;

import com.google.gson.annotations.SerializedName;

public class Main {
    private Double temp;
    @SerializedName("feels_like")
    private Double feelsLike;
    private Double humidity;

    public Double getTemp() {
        return temp;
    }

    public Double getFeelsLike() {
        return feelsLike;
    }

    public Double getHumidity() {
        return humidity;
    }
}
