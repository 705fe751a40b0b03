package com.welrovan.smart.android.news.api;

import android.content.Context;

import com.welrovan.smart.android.weather.common.WeatherApi;

/**
 * What the news feed asks of the connection.
 */
public interface MobiTechInterface {
    static boolean isNetworkAvailable(Context context) {
        return WeatherApi.INSTANCE.isNetworkAvailable(context);
    }
}
