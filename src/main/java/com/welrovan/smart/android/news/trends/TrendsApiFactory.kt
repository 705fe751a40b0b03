/*
 * Fetches the visitor's IP data on a network thread and reports success on the main thread.
 * loadCountry requests APIService.API + "/json/ip". It keeps the body only when the response is
 * successful and the body parses with a "location" object. It then hands a boolean to the
 * Callback.
 */
package com.welrovan.smart.android.news.trends

import android.content.Context
import com.welrovan.smart.android.theme.api.AppExecutors
import com.welrovan.smart.android.weather.util.APIService
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject

/**
 * The visitor's IP data (location, city, country) from the server's IP lookup, stored as "ip_data"
 * in the "GameZop" preferences, where WeatherApi.initUserData reads it.
 */
object TrendsApiFactory {
    fun interface Callback {
        fun onResult(success: Boolean)
    }

    private val client = OkHttpClient()

    fun loadCountry(context: Context, callback: Callback) {
        val app = context.applicationContext
        AppExecutors.executeOnNetworkThread {
            val success = try {
                client.newCall(Request.Builder().url(APIService.API + "/json/ip").build()).execute().use { response ->
                    val body = response.body?.string()
                    if (response.isSuccessful && body != null) {
                        // Parsed only as a check: a body without "location" throws, so nothing is
                        // stored and the result is false.
                        JSONObject(body).getJSONObject("location")
                        app.getSharedPreferences("GameZop", Context.MODE_PRIVATE).edit().putString("ip_data", body).apply()
                        true
                    } else false
                }
            } catch (e: Exception) {
                false
            }
            AppExecutors.executeOnMainThread { callback.onResult(success) }
        }
    }
}
