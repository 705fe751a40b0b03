/*
 * Answers whether a network is available by asking WeatherApi's check.
 */
package com.welrovan.smart.android;

import android.content.Context;

import com.welrovan.smart.android.weather.common.WeatherApi;

public final class Utilities {
    public static boolean isNetworkAvailable(Context context) {
        return WeatherApi.INSTANCE.isNetworkAvailable(context);
    }
}
