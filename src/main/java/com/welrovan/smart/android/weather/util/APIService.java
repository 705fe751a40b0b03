package com.welrovan.smart.android.weather.util;

import com.welrovan.smart.android.weather.models.OneCallResults;

import okhttp3.ResponseBody;
import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Query;

/**
 * The app's server (weather, config, theme catalog, IP lookup and games). Its address comes from
 * the system property "welrovan.server", by default the stand-in server on this machine.
 */
public interface APIService {
    String API = System.getProperty("welrovan.server", "http://127.0.0.1:8787");

    @GET("weather")
    Call<OneCallResults> getCurrentWeatherByLatLng(@Query("lat") double lat, @Query("lon") double lon,
                                                   @Query("units") String units, @Query("appid") String appid);

    @GET("uploads/cmmconfig/appconfig_main.json")
    Call<ResponseBody> getApi();
}
