/*
 * Fetches current weather for a latitude and longitude through a chain of fallbacks, keeps the
 * result as JSON in private preferences, and reports each outcome to a WeatherListener. Callers
 * enter through fetchWeatherFromWidget or fetchWeather. Coordinates come from the device's last
 * known fix, then saved preferences, then stored IP data, and a cache under an hour old skips the
 * network. fetchWeatherFromApi reads a stored encoded key, throttles repeat calls, and sends the
 * request with HttpURLConnection on Lollipop and older or with Retrofit otherwise. A missing key,
 * a 401 or a 429 clears the stored key and downloads a new one once, guarded by the shared
 * loadedApi flag, before the request is retried.
 */
package com.welrovan.smart.android.weather.common

import android.Manifest
import android.content.Context
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build

import androidx.core.app.ActivityCompat
import androidx.core.content.edit

import com.google.gson.Gson
import com.welrovan.smart.android.snakegame.R
import com.welrovan.smart.android.theme.api.AppExecutors
import com.welrovan.smart.android.weather.models.OneCallResults
import com.welrovan.smart.android.weather.util.APIService
import com.welrovan.smart.android.weather.util.GameZopUtils

import okhttp3.OkHttpClient
import okhttp3.ResponseBody

import org.json.JSONObject

import retrofit2.Call
import retrofit2.Callback
import retrofit2.HttpException
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

import java.net.HttpURLConnection
import java.net.URL

import kotlin.math.pow
import kotlin.math.sqrt

object WeatherApi {

    /**
     * Set to true once an alternate key download has finished, whether or not it produced a key.
     * While it is true, a missing key or a 401/429 falls back to the cache instead of downloading
     * again, and the 60-second throttle is skipped. Nothing in this object sets it back to false.
     */
    var loadedApi: Boolean = false
    /**
     * True while a request started by fetchWeatherFromApi is in flight. fetchWeather checks it and
     * parks the caller in runnable instead of starting a second request.
     */
    private var loadingWeatherApi: Boolean = false
    /**
     * The single caller parked by fetchWeather. Most completion paths run it after handing their
     * own result to the listener, so the parked caller also gets an answer.
     */
    private var runnable: Runnable? = null
    /**
     * Wall-clock millis of the last attempt that passed the key check, used by the 60-second
     * throttle. It starts at 0, so the first call is never throttled.
     */
    private var lastApiCall: Long = 0

    /**
     * Loads cached weather data from the app's preferences.
     * @param context App context
     * @param loadCache Whether to return the cached data even if it is older than an hour
     * @return Parsed OneCallResults or null
     */
    fun getCachedResult(context: Context, loadCache: Boolean): OneCallResults? {
        // The stored string goes through JSONObject and back to a string before Gson maps it. Any
        // parse error is printed and turns into null.
        return try {
            val pref: SharedPreferences = getWeatherPrefs(context)
            val data = pref.getString("weather_cache", "")
            if (data.isNullOrEmpty()) return null
            val jsonObject = pref.getString("weather_cache", null)
                ?.let { JSONObject(it) }
            val oneCallResults = Gson().fromJson(jsonObject.toString(), OneCallResults::class.java)
            // dt is in seconds, so it is multiplied by 1000. For example, dt = 1000 is 1,000,000
            // ms; with now = 4,601,000 the difference is 3,601,000, which is over 3,600,000, so
            // the result is null unless loadCache is set.
            val timeDiff = System.currentTimeMillis() - (1000L * oneCallResults.dt)
            if (!loadCache && timeDiff > 60 * 60 * 1000) null else oneCallResults
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
    }

    /**
     * Holds the weather cache, the encoded key under "sample", the saved coordinates, the city and
     * the country code.
     */
    private fun getWeatherPrefs(context: Context): SharedPreferences {
        return context.getSharedPreferences("_weather", Context.MODE_PRIVATE)
    }

    /**
     * Only "ip_data" is read from this store, in initUserData.
     */
    private fun getConfigPrefs(context: Context): SharedPreferences {
        return context.getSharedPreferences("GameZop", Context.MODE_PRIVATE)
    }

    /**
     * Fetches weather data for widgets.
     *
     * @param context App context
     * @param useCurrentLocation Whether to use current location
     * @param forceRefresh Whether to force refresh (ignore cache)
     * @param source Caller identifier string
     * @param city City name if available
     * @param listener Callback for result
     */
    fun fetchWeatherFromWidget(
        context: Context,
        useCurrentLocation: Boolean = true,
        forceRefresh: Boolean = false,
        source: String,
        city: String?,
        listener: WeatherListener
    ) {
        // All of the work runs on the IO thread, and each listener call is posted back to the main
        // thread.
        AppExecutors.executeOnIoThread {
            val coord = getCoordinates(context, useCurrentLocation)
            if (coord == null) {
                AppExecutors.executeOnMainThread {
                    listener.onResult(WeatherResult.Error("Unable to determine location"))
                }
                return@executeOnIoThread
            }

            val (lat, lng) = coord

            // Unless forceRefresh is set, a cache under an hour old is returned as fromCache =
            // true without touching the network. These paths pass city as null.
            if (!forceRefresh) {
                val cached = getCachedWeather(context)
                if (cached != null && isCacheValid(cached)) {
                    AppExecutors.executeOnMainThread {
                        listener.onResult(WeatherResult.Success(cached, true, null))
                    }
                    return@executeOnIoThread
                }
            }

            // When offline, any cached result is returned whatever its age. Only when there is no
            // cache is the no_internet string reported.
            if (!isNetworkAvailable(context)) {
                val cached = getCachedWeather(context)
                AppExecutors.executeOnMainThread {
                    if (cached != null) listener.onResult(WeatherResult.Success(cached, true, null))
                    else listener.onResult(WeatherResult.Error(context.getString(R.string.no_internet)))
                }
                return@executeOnIoThread
            }

            fetchWeatherFromApi(context, lat, lng, source, city, listener)
        }
    }

    /**
     * Tries sources in this order: the device's last fix (only if preferCurrent is set and a fix
     * exists), then the saved coordinates, then the IP data copied by initUserData. It returns
     * null when all of them fail.
     */
    private fun getCoordinates(context: Context, preferCurrent: Boolean): Pair<Double, Double>? {
        if (preferCurrent) {
            val location = getLastBestLocation(context)
            if (location != null) return Pair(location.latitude, location.longitude)
        }

        val pref = getWeatherPrefs(context)
        val lat = pref.getFloat("latitude", 0.0f).toDouble()
        val lng = pref.getFloat("longitude", 0.0f).toDouble()
        // 0.0 means unset here, so a saved position exactly on the equator or the prime meridian
        // also counts as missing.
        if (lat == 0.0 || lng == 0.0) {
            // fallback to init user data using IP
            return if (initUserData(context)) {
                val p = getWeatherPrefs(context)
                val lat = p.getFloat("latitude", 0.0f).toDouble()
                val lng = p.getFloat("longitude", 0.0f).toDouble()
                Pair(
                    lat,
                    lng
                )
            } else null
        }
        return Pair(lat, lng)
    }

    // ---------------- Cache helpers ----------------

    private fun getCachedWeather(context: Context): OneCallResults? {
        // Unlike getCachedResult, the raw string goes straight to Gson, and any Throwable becomes
        // null without being logged.
        return try {
            val pref = getWeatherPrefs(context)
            val raw = pref.getString("weather_cache", null) ?: return null
            Gson().fromJson(raw, OneCallResults::class.java)
        } catch (e: Throwable) {
            null
        }
    }

    /**
     * The cache is fresh when less than 3,600,000 ms have passed since dt. For example, dt = 1000
     * with now = 3,000,000 gives 2,000,000, so the cache is valid.
     */
    private fun isCacheValid(res: OneCallResults): Boolean {
        val timeDiff = System.currentTimeMillis() - (1000L * res.dt)
        return timeDiff < 3600000L
    }

    // ---------------- API Key ----------------

    private fun getApiKey(context: Context): String? {
        // The stored value is not the key itself. GameZopUtils.parseApiKey produces the usable
        // key, and an empty value gives null.
        val encrypted = getWeatherPrefs(context).getString("sample", "")
        if (!encrypted.isNullOrEmpty()) {
            GameZopUtils.parseApiKey(context, encrypted)?.let { return it }
        }
        return null
    }

    /**
     * Blocking GET that returns the status code and the body text. A non-2xx body is read from
     * errorStream, or is empty when that stream is null. It must run off the main thread.
     * Exceptions reach the caller, and disconnect runs even when reading throws.
     */
    private fun getNetwork(url: URL): Pair<Int, String> {
        val conn = url.openConnection() as HttpURLConnection
        try {
            conn.requestMethod = "GET"
            conn.connect()
            val code = conn.responseCode
            val text = if (code in 200..299) {
                conn.inputStream.bufferedReader().use { it.readText() }
            } else {
                // Read the error stream instead
                conn.errorStream?.bufferedReader()?.use { it.readText() } ?: ""
            }
            return Pair(code, text)
        } finally {
            conn.disconnect()
        }
    }

    // ---------------- Fallback chain ----------------
    private fun fetchWeatherFromApi(
        context: Context,
        lat: Double,
        lng: Double,
        source: String,
        city: String?,
        listener: WeatherListener
    ) {
        // Set before dispatching, so a fetchWeather call that arrives before the network thread
        // starts is already parked.
        loadingWeatherApi = true
        AppExecutors.executeOnNetworkThread {
            var apiKey = getApiKey(context)
            // No usable key. After one alternate download has happened, fall back to the cache;
            // before that, download a key and retry.
            if (apiKey.isNullOrEmpty()) {
                if (loadedApi) {
                    AppExecutors.executeOnMainThread {
                        val cached = getCachedWeather(context)
                        if (cached != null) listener.onResult(
                            WeatherResult.Success(cached, true, city)
                        )
                        else listener.onResult(WeatherResult.Error("Please try after some time"))
                        runnable?.run()
                    }
                    loadingWeatherApi = false
                } else {
                    loadingWeatherApi = true
                    tryAlternateApiKey(context, lat, lng, source, city, listener)
                }
                return@executeOnNetworkThread
            } else if (System.currentTimeMillis() - lastApiCall < 60_000 && source.isNotEmpty() && !loadedApi) {
                AppExecutors.executeOnMainThread {
                    val cached = getCachedWeather(context)
                    if (cached != null) listener.onResult(WeatherResult.Success(cached, true, city))
                    else listener.onResult(WeatherResult.Error("Please try after some time"))
                    runnable?.run()
                }
                loadingWeatherApi = false
                return@executeOnNetworkThread
            }
            // Stamped before the request goes out, so failed attempts also count toward the
            // throttle.
            lastApiCall = System.currentTimeMillis()

            // API 21 and older build the URL by hand and parse the body with Gson. Newer versions
            // go through Retrofit.
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP) {
                try {
                    val urlString =
                        "${APIService.API}/data/2.5/weather?lat=$lat&lon=$lng&units=IMPERIAL&appid=$apiKey"
                    val (code, body) = getNetwork(URL(urlString))
                    loadingWeatherApi = false
                    if (code in 200..299) {
                        val data = Gson().fromJson(body, OneCallResults::class.java)
                        // Caching is itself posted to the IO thread, so the listener may see the
                        // result before the preferences hold it.
                        cacheWeatherData(context, data)
                        AppExecutors.executeOnMainThread {
                            listener.onResult(WeatherResult.Success(data, false, city))
                            runnable?.run()
                        }
                    } else {
                        handleApiError(context, code, lat, lng, source, city, listener)
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                    handleApiFailure(context, e, lat, lng, source, city, listener)
                    loadingWeatherApi = false
                    runnable?.run()
                }
                return@executeOnNetworkThread
            }

            val retrofit =
                createRetrofit(APIService.API + "/data/2.5/")
            val service = retrofit.create(APIService::class.java)
            service.getCurrentWeatherByLatLng(lat, lng, "IMPERIAL", apiKey)
                .enqueue(object : Callback<OneCallResults> {
                    override fun onResponse(
                        call: Call<OneCallResults>,
                        response: Response<OneCallResults>
                    ) {
                        loadingWeatherApi = false
                        if (response.isSuccessful) {
                            // A 2xx response with a null body yields an Error. On this path
                            // runnable runs before the listener is called, the reverse of the
                            // success order.
                            response.body()?.let { data ->
                                cacheWeatherData(context, data)
                                AppExecutors.executeOnMainThread {
                                    listener.onResult(
                                        WeatherResult.Success(
                                            data, false, city
                                        )
                                    )
                                    runnable?.run()
                                }
                            } ?: AppExecutors.executeOnMainThread {
                                runnable?.run()
                                listener.onResult(WeatherResult.Error("Empty response from server"))
                            }
                        } else {
                            handleApiError(
                                context, response.code(), lat, lng, source, city, listener
                            )
                        }
                    }

                    // handleApiFailure never runs runnable itself, so it is run here, usually
                    // before the listener callback posted by handleApiFailure.
                    override fun onFailure(call: Call<OneCallResults?>, t: Throwable) {
                        handleApiFailure(context, t, lat, lng, source, city, listener)
                        loadingWeatherApi = false
                        runnable?.run()
                    }
                })
        }
    }

    private fun handleApiError(
        context: Context,
        code: Int,
        lat: Double,
        lng: Double,
        source: String,
        city: String?,
        listener: WeatherListener
    ) {
        // Only 401 and 429 trigger a key refresh, and only while loadedApi is false. For example,
        // a first 401 refreshes the key; a 401 after the refresh returns the cache or "API error:
        // 401".
        if (code in listOf(401, 429) && !loadedApi) {
            tryAlternateApiKey(context, lat, lng, source, city, listener)
        } else {
            AppExecutors.executeOnMainThread {
                val cached = getCachedWeather(context)
                if (cached != null) listener.onResult(WeatherResult.Success(cached, true, city))
                else listener.onResult(WeatherResult.Error("API error: $code"))
                runnable?.run()
            }
        }
    }

    private fun handleApiFailure(
        context: Context,
        t: Throwable,
        lat: Double,
        lng: Double,
        source: String,
        city: String?,
        listener: WeatherListener
    ) {
        // Same rule as handleApiError, but it reads the code from an HttpException. Any other
        // Throwable goes to the cache or to a "Network error" message.
        if (t is HttpException && (t.code() == 429 || t.code() == 401) && !loadedApi) {
            tryAlternateApiKey(context, lat, lng, source, city, listener)
        } else {
            AppExecutors.executeOnMainThread {
                val cached = getCachedWeather(context)
                if (cached != null) listener.onResult(WeatherResult.Success(cached, true, city))
                else listener.onResult(WeatherResult.Error("Network error: ${t.message}"))
            }
        }
    }

    private fun tryAlternateApiKey(
        context: Context,
        lat: Double,
        lng: Double,
        source: String,
        city: String?,
        listener: WeatherListener
    ) {
        // The key is cleared first, so a failed download leaves no key stored. Later getApiKey
        // calls then return null and, with loadedApi set, go straight to the cache.
        val e = getWeatherPrefs(context).edit()
        e.putString("sample", null)
        e.apply()
        // loadedApi is set on both outcomes, so the retry through fetchWeatherFromApi cannot lead
        // to a second key download.
        fetchAlternateApiKey(context) { newApi ->
            loadedApi = true
            if (newApi != null) {
                fetchWeatherFromApi(context, lat, lng, source, city, listener)
            } else {
                loadingWeatherApi = false
                AppExecutors.executeOnMainThread {
                    val cached = getCachedWeather(context)
                    if (cached != null) listener.onResult(WeatherResult.Success(cached, true, city))
                    else listener.onResult(WeatherResult.Error("No valid API key available"))
                    runnable?.run()
                }
            }
        }
    }

    /**
     * Downloads a config JSON, stores its key field under "sample", and passes the decoded key to
     * the callback. HTTP errors, exceptions and a null body all call back with null.
     */
    private fun fetchAlternateApiKey(context: Context, callback: (String?) -> Unit) {
        AppExecutors.executeOnNetworkThread {
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP) {
                try {
                    val urlString = APIService.API + "/uploads/cmmconfig/appconfig_main.json"
                    val (code, body) = getNetwork(URL(urlString))
                    if (code in 200..299) {
                        // On API 21 and older the "code" field is read.
                        val json = JSONObject(body)
                        val newApi = json.optString("code", "")
                        val pref = getWeatherPrefs(context)
                        pref.edit { putString("sample", newApi) }
                        callback(GameZopUtils.parseApiKey(context, newApi))
                    } else callback(null)
                } catch (e: Exception) {
                    callback(null)
                }
                return@executeOnNetworkThread
            }

            val retrofit =
                createRetrofit(APIService.API)
            val service = retrofit.create(APIService::class.java)
            service.api.enqueue(object : Callback<ResponseBody?> {
                override fun onResponse(
                    call: Call<ResponseBody?>,
                    response: Response<ResponseBody?>
                ) {
                    if (response.isSuccessful) {
                        try {
                            // A null body ends onResponse through callback(null).
                            val jsonData = response.body()?.string() ?: return callback(null)
                            val json = JSONObject(jsonData)
                            // API 25 and newer read "wcode", older versions read "code". A missing
                            // field stores an empty string, which getApiKey later treats as no
                            // key.
                            val newApi = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
                                json.optString("wcode", "")
                            } else {
                                json.optString("code", "")
                            }
                            val pref = getWeatherPrefs(context)
                            pref.edit { putString("sample", newApi) }
                            callback(GameZopUtils.parseApiKey(context, newApi))
                        } catch (e: Throwable) {
                            callback(null)
                        }
                    } else callback(null)
                }

                override fun onFailure(call: Call<ResponseBody?>, t: Throwable) {
                    callback(null)
                }
            })
        }
    }

    /**
     * On the IO thread, Gson serializes the result and JSONObject re-indents it by 2 before
     * storing, with last_update stamped alongside. WeatherPreference records its own update time
     * as well.
     */
    private fun cacheWeatherData(context: Context, res: OneCallResults) {
        AppExecutors.executeOnIoThread {
            val json = Gson().toJson(res)
            val pref = getWeatherPrefs(context)
            pref.edit {
                putLong("last_update", System.currentTimeMillis())
                    .putString("weather_cache", JSONObject(json).toString(2))
            }
            WeatherPreference.saveLastUpdateTimeMillis(context)
        }
    }

    /**
     * Reads the IP lookup JSON saved under "ip_data". A missing location, city.names.en or country
     * object throws, and runCatching turns that into false. On success it saves the city, the
     * country code and the coordinates as floats, and switches location use off.
     */
    fun initUserData(context: Context): Boolean {
        return runCatching {
            val ipData = getConfigPrefs(context).getString("ip_data", null) ?: return false
            val ipResult = JSONObject(ipData)
            val loc = ipResult.getJSONObject("location")
            val lat = loc.optDouble("latitude", 0.0)
            val lng = loc.optDouble("longitude", 0.0)
            val city = ipResult.getJSONObject("city").getJSONObject("names").getString("en")
            val countryCode = ipResult.getJSONObject("country").optString("iso_code")
            // For example, lat 12.5 with lng 0.0 returns false before anything is written.
            if (lat == 0.0 || lng == 0.0) return false
            getWeatherPrefs(context).edit {
                putString("city", city)
                    .putString("country_code", countryCode)
                    .putFloat("latitude", lat.toFloat())
                    .putFloat("longitude", lng.toFloat())
            }
            WeatherPreference.setUseLocationEnabled(context, false)
            true
        }.getOrDefault(false)
    }

    /**
     * Any exception during the lookup yields false.
     */
    fun isNetworkAvailable(context: Context): Boolean {
        return runCatching {
            val connectivityManager =
                context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
                    ?: return false
            // Below API 23 the deprecated NetworkInfo is used. Otherwise the active network must
            // offer a cellular, Wi-Fi or Ethernet transport, and any other transport counts as
            // offline.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                @Suppress("DEPRECATION")
                return connectivityManager.activeNetworkInfo?.isConnected == true
            }
            val activeNetwork = connectivityManager.activeNetwork ?: return false
            val capabilities =
                connectivityManager.getNetworkCapabilities(activeNetwork) ?: return false
            return capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) ||
                    capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ||
                    capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)
        }.getOrDefault(false)
    }

    /**
     * Needs fine or coarse location permission and an enabled GPS or network provider, or it
     * returns null. It only reads cached fixes and never requests a new one.
     */
    fun getLastBestLocation(context: Context): Location? {
        if (ActivityCompat.checkSelfPermission(
                context, Manifest.permission.ACCESS_FINE_LOCATION
            ) != PackageManager.PERMISSION_GRANTED &&
            ActivityCompat.checkSelfPermission(
                context, Manifest.permission.ACCESS_COARSE_LOCATION
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            return null
        }
        val locationManager =
            context.getSystemService(Context.LOCATION_SERVICE) as? LocationManager
        if (locationManager != null) {
            val gpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
            val networkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
            if (!gpsEnabled && !networkEnabled) return null
            val locationGPS: Location? = locationManager
                .getLastKnownLocation(LocationManager.GPS_PROVIDER)
            val locationNet: Location? = locationManager
                .getLastKnownLocation(LocationManager.NETWORK_PROVIDER)
            // When both fixes exist, the one with the later time wins. For example, GPS time 5,000
            // and network time 7,000 return the network fix.
            if (locationGPS != null && locationNet != null) {
                return if (locationGPS.time > locationNet.time) {
                    locationGPS
                } else locationNet
            } else if (locationGPS != null) {
                return locationGPS
            } else if (locationNet != null) {
                return locationNet
            }
        }
        return null
    }

    /**
     * Flat approximation: each coordinate difference is scaled by a factor that depends on lat1
     * only, then combined by Pythagoras. At lat1 = 0 only the constants remain, so a latitude
     * difference of 1 with equal longitudes gives 110579.25662316.
     */
    fun distance(lat1: Double, lng1: Double, lat2: Double, lng2: Double): Double {
        val dx = (lat1 - lat2) * distPerLat(lat1)
        val dy = (lng1 - lng2) * distPerLng(lat1)
        return sqrt(dx * dx + dy * dy)
    }

    private fun distPerLat(lat: Double): Double {
        return -4.87305676E-07 * lat.pow(4.0) - 0.0033668574 * lat.pow(3.0) + 0.4601181791 * lat * lat -
                1.4558127346 * lat + 110579.25662316
    }

    /**
     * Quartic polynomial in latitude whose -17.24 squared term makes it shrink fast. For example,
     * at lat 60 it gives about 55,807, roughly half its value at lat 0.
     */
    private fun distPerLng(lat: Double): Double {
        return 0.0003121092 * lat.pow(4.0) + 0.0101182384 * lat.pow(3.0) - 17.2385140059 * lat * lat +
                5.5485277537 * lat + 111301.967182595
    }

    /**
     * A new OkHttpClient with default settings is built on every call.
     */
    private fun createRetrofit(baseUrl: String): Retrofit {
        return Retrofit.Builder()
            .baseUrl(baseUrl)
            .client(
                OkHttpClient.Builder()
                    .build()
            )
            .addConverterFactory(GsonConverterFactory.create())
            .build()
    }

    /**
     * Takes lat and lng as given, without a getCoordinates lookup. With loadCache set, a cache
     * under an hour old is answered directly. Otherwise the request starts, or the caller is
     * parked if one is already loading.
     */
    fun fetchWeather(
        context: Context,
        loadCache: Boolean,
        lat: Double,
        lng: Double,
        source: String,
        city: String?,
        listener: WeatherListener
    ) {
        if (loadCache) {
            getCachedWeather(context)?.let { res ->
                if (isCacheValid(res)) {
                    AppExecutors.executeOnMainThread {
                        listener.onResult(
                            WeatherResult.Success(
                                res, true, city
                            )
                        )
                    }
                    return
                }
            }
        }
        // Only one runnable is kept, so a newer waiting caller replaces an older one and only the
        // latest is answered, once. If the cache is present but older than an hour, that caller
        // gets no callback.
        if (loadingWeatherApi) {
            // Clears itself first. Its Error path calls the listener on whichever thread runs it,
            // while the success path is posted to the main thread.
            runnable = Runnable {
                runnable = null
                val cached = getCachedWeather(context)
                if (cached != null) {
                    if (isCacheValid(cached)) AppExecutors.executeOnMainThread {
                        listener.onResult(WeatherResult.Success(cached, true, city))
                    }
                } else {
                    listener.onResult(WeatherResult.Error("Failed"))
                }
            }
            return
        }
        fetchWeatherFromApi(context, lat, lng, source, city, listener)
    }

    /**
     * Most results arrive on the main thread through AppExecutors.executeOnMainThread.
     */
    interface WeatherListener {
        fun onResult(result: WeatherResult)
    }

    /**
     * fromCache is true when the data came from preferences. city echoes the caller's city, or is
     * null on the widget's cache paths.
     */
    sealed class WeatherResult {
        data class Success(val data: OneCallResults, val fromCache: Boolean, val city: String?) :
            WeatherResult()

        data class Error(val message: String) : WeatherResult()
    }

}
