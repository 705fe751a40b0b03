/*
 * Shows the current weather for either the device's location or a city chosen in the search
 * overlay. onCreate wires the views, starts initSearch (whose loadLastFoundCity kicks off the
 * first load) and paints any cached result. The location path runs through permission request,
 * provider check, a settings resolution and then either the last known fix or a single update with
 * a timeout, ending in onLocationFound, loadWeather, loadFreshWeather and updateCurrentWeather.
 * The "_weather" preferences (latitude, longitude, city, country_code, last_update) are the state
 * every path reads and writes. The loading and isDestroyed flags gate callbacks that may arrive
 * late.
 */
package com.welrovan.smart.android.weather;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.format.DateUtils;
import android.text.style.StyleSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.FrameLayout;
import android.widget.SearchView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.akexorcist.localizationactivity.ui.LocalizationFragmentActivity;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.google.android.gms.location.SettingsClient;
import com.welrovan.smart.android.theme.api.AppExecutors;
import com.welrovan.smart.android.weather.common.CalendarUtils;
import com.welrovan.smart.android.weather.common.Constants;
import com.welrovan.smart.android.weather.common.WeatherApi;
import com.welrovan.smart.android.weather.common.WeatherPreference;
import com.welrovan.smart.android.weather.models.Main;
import com.welrovan.smart.android.weather.models.OneCallResults;
import com.welrovan.smart.android.weather.models.Weather;
import com.welrovan.smart.android.weather.util.DatabaseUtils;
import com.welrovan.smart.android.weather.util.LocationDbHelper;
import com.welrovan.smart.android.weather.util.Units;
import com.welrovan.smart.android.weather.util.UnitsUtils;
import com.welrovan.smart.android.weather.util.WeatherIconMap;
import com.welrovan.smart.android.weather.widget.PullRefreshLayout;
import com.welrovan.smart.android.weather.widget.SunWindView;
import com.welrovan.smart.android.weather.widget.dynamicweather.BaseDrawer;
import com.welrovan.smart.android.weather.widget.dynamicweather.WeatherView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class WeatherXActivity extends LocalizationFragmentActivity implements Constants {
    public static final String ACTION_UPDATE_WEATHER = "com.welrovan.smart.android.action.UPDATE_WEATHER";
    /**
     * Runtime permissions exist only from API 23. Below that, hasLocationPermission and
     * hasPermission return true and shouldAskPermission returns false, so every permission counts
     * as granted.
     */
    public static final boolean ATLEAST_M = android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    /**
     * Order matters: hasLocationPermission checks only index 1 (coarse), while
     * requestLocationPermission walks both entries.
     */
    private static final String[] PERMISSIONS_LOCATION = {
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION
    };
    /**
     * After this delay, gpsRequestLocation and networkRequestLocation stop waiting for a fix and
     * fall back to the last best known location.
     */
    private static final long LOCATION_TIMEOUT_IN_MS = 30 * 1000L;
    /**
     * The three request codes are dispatched in onActivityResult. They come from the
     * location-settings resolution dialog, the system location settings screen and this app's
     * details screen, respectively.
     */
    private static final int REQUEST_CHECK_SETTINGS = 214;
    private static final int REQUEST_ENABLE_GPS = 516;
    private static final int REQUEST_SETTING = 111;
    /**
     * Loaded lazily once per process by getTypeface and then shared by every caller.
     */
    public static Typeface typeface;
    /**
     * Set to true after a unit change or a fetched result; nothing in this class resets it to
     * false.
     */
    public static boolean isWeatherChanged = false;
    private SharedPreferences sharedPreferences;
    private LocationManager mLocationManager;
    private SunWindView todayView;
    private WeatherView mDynamicWeather;
    private PullRefreshLayout mRefreshLayout;
    /**
     * Rebuilt on each detectLocation call. It is dismissed by the location listener, the timeout
     * handlers, fetch results and onStop, each of which null-checks it first.
     */
    private AlertDialog mProgressDialog;
    /**
     * Registered as a field initializer so it exists before the activity starts, which the result
     * API requires. A grant of either fine or coarse location moves on to
     * onLocationPermissionGranted; if both are denied, the callback does nothing.
     */
    ActivityResultLauncher<String[]> locationPermissionRequest =
        registerForActivityResult(new ActivityResultContracts
                        .RequestMultiplePermissions(), result -> {

                // Map.getOrDefault on the result map needs API 24 (N), so older releases read the
                // grant with get.
                if(android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.N){
                    if (Boolean.TRUE.equals(result.get(Manifest.permission.ACCESS_FINE_LOCATION))
                            || Boolean.TRUE.equals(result.get(Manifest.permission.ACCESS_COARSE_LOCATION))) onLocationPermissionGranted();
                    return;
                }
                // The default of false makes a missing key count as denied, and the null checks
                // below keep the unboxing from throwing.
                Boolean fineLocationGranted = result.getOrDefault(
                        android.Manifest.permission.ACCESS_FINE_LOCATION, false);
                Boolean coarseLocationGranted = result.getOrDefault(
                        Manifest.permission.ACCESS_COARSE_LOCATION,false);
                if (fineLocationGranted!=null && fineLocationGranted) {
                    onLocationPermissionGranted();
                } else if (coarseLocationGranted != null && coarseLocationGranted) {
                    onLocationPermissionGranted();
                }
            }
        );

    /**
     * A denial for which the system no longer offers a rationale is treated as permanent. It is
     * stored through disabledPermission, so requestLocationPermission later skips that permission.
     * This is the only caller, and it only ever sets the flag to true.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        for (int i = 0; i < permissions.length; i++) {
            String permission = permissions[i];
            int grantResult = grantResults[i];

            if (grantResult != PackageManager.PERMISSION_GRANTED && !shouldShowRequestPermissionRationale(permission)) {
                disabledPermission(permission, true);
            }
        }
    }

    /**
     * Only the coarse permission is checked. Before M this always returns true.
     */
    private boolean hasLocationPermission() {
        return !ATLEAST_M
                || ContextCompat.checkSelfPermission(this, PERMISSIONS_LOCATION[1]) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * The first call creates the font from the given context's assets; later calls return the same
     * instance whatever context they pass.
     */
    public static Typeface getTypeface(Context context) {
        if (typeface == null) {
            typeface = Typeface.createFromAsset(context.getAssets(), "font/weathericons-regular-webfont.ttf");
        }
        return typeface;
    }

    /**
     * The result is rounded to the nearest pixel; for example, at density 2.0, dpToPx(180) gives
     * 360.
     */
    private int dpToPx(int dp) {
        return Math.round(dp * getResources().getDisplayMetrics().density);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getTypeface(this);
        setContentView(R.layout.activity_weather);
        // Private store shared by all load paths: coordinates and city from the last location or
        // pick, plus last_update for cache freshness.
        sharedPreferences = getSharedPreferences("_weather", MODE_PRIVATE);
        mRefreshLayout = findViewById(R.id.swipe_refresh);
        NestedScrollView scrollView = findViewById(R.id.w_WeatherScrollView);
        View header = findViewById(R.id.header);
        // Scrolling fades the header in over the first 180 dp. At density 2.0, maxTranslateY is
        // 360 px, so scrollY 180 gives offset 0.5, a black background at alpha 75 and elevation 4
        // px (half of 8). Beyond 360 px the offset stays at 1.
        int maxTranslateY = dpToPx(180);
        int maxElevation = dpToPx(4);
        scrollView.setOnScrollChangeListener((NestedScrollView.OnScrollChangeListener) (v, scrollX, scrollY, oldScrollX, oldScrollY) -> {
            // Pull-to-refresh is enabled only when the scroll view is at its top, so dragging down
            // inside the content scrolls rather than refreshing.
            mRefreshLayout.setEnabled(!v.canScrollVertically(-1));
            float offset = Math.min(scrollY, maxTranslateY) / (maxTranslateY * 1f);
            header.setBackgroundColor(Color.argb((int) (offset * 150), 0, 0, 0));
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                header.setElevation(offset * maxElevation);
            }
        });

        todayView = findViewById(R.id.astro_view);
        mDynamicWeather = findViewById(R.id.dynamic_view);

        final ToggleButton tempUnit = findViewById(R.id.chkState);
        // Checked means metric units.
        tempUnit.setChecked(UnitsUtils.INSTANCE.getPreferredUnits(getApplicationContext()) == Units.METRIC);
        // Saves the unit and re-renders from the cached result without a network fetch. If nothing
        // is cached, the screen keeps its old values until the next load.
        tempUnit.setOnCheckedChangeListener((buttonView, isChecked) -> {
            WeatherPreference.saveTemperatureUnit(getApplicationContext(), isChecked);
            OneCallResults weatherCache = WeatherApi.INSTANCE.getCachedResult(this, false);
            if (weatherCache != null) {
                mWeather = weatherCache;
                updateCurrentWeather();
            }
            isWeatherChanged = true;
        });
        View refresh = findViewById(R.id.ib_refresh);
        refresh.setOnClickListener((v) -> reload());

        // Neutral sky animation until the first weather result sets a real condition.
        mDynamicWeather.setDrawerType(BaseDrawer.Type.UNKNOWN_D);
        // Pull-to-refresh re-detects the device location, while the refresh button (reload) reuses
        // the stored coordinates.
        mRefreshLayout.setOnRefreshListener(this::refresh);
        mLocationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

        // initSearch also calls loadLastFoundCity, which may start an asynchronous load. The
        // cached result painted next fills the screen while that load runs.
        initSearch();
        loadFromCacheOnly();
    }

    /**
     * All UI work from fetch callbacks and location timeouts is posted here so it runs on the main
     * thread.
     */
    private final android.os.Handler mMainHandler = new android.os.Handler(Looper.getMainLooper());

    @Override
    protected void onResume() {
        super.onResume();
        // Forwards lifecycle to the animated weather view so its drawing pauses and resumes with
        // the activity.
        mDynamicWeather.onResume();
    }

    @Override
    protected void onPause() {
        mDynamicWeather.onPause();
        super.onPause();
    }

    /**
     * Drops the progress dialog, any pending location registration and the refresh spinner when
     * the activity leaves the screen.
     */
    @Override
    protected void onStop() {

        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
        }
        if (mLocationManager != null) {
            mLocationManager.removeUpdates(mLocationListener);
        }
        if (mRefreshLayout != null) {
            mRefreshLayout.setRefreshing(false);
        }
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // Set before teardown; the location listener, timeout runnables and fetch callback check
        // it and do nothing once it is true.
        isDestroyed = true;
        mDynamicWeather.onDestroy();
        super.onDestroy();
    }
    private boolean isDestroyed = false;

    /**
     * Last result shown on screen; replaced by cache reads and successful fetches.
     */
    public OneCallResults mWeather;

    /**
     * Renders mWeather into the views and returns early when it has no weather entries. Night is
     * decided from the result's sunrise and sunset, and drives both the sky animation and the
     * icon. It ends by storing the city through updateCity and showing last_update as a relative
     * time; a missing value of 0 is measured from the epoch.
     */
    private void updateCurrentWeather() {
        if (mWeather == null || mWeather.getWeather() == null || mWeather.getWeather().isEmpty()) {
            return;
        }
        Weather currentWeather = mWeather.getWeather().get(0);
        boolean isNight = WeatherIconMap.isNight(mWeather.getSys().getSunrise(), mWeather.getSys().getSunset());

        BaseDrawer.Type skyCondition = WeatherIconMap.convertWeatherType(currentWeather.getId(), isNight);
        mDynamicWeather.setDrawerType(skyCondition);

        todayView.setData(mWeather, isNight);
        Main mainData = mWeather.getMain();
        // The local time line is shown only when the result's timezone differs from the device's;
        // otherwise it is blanked.
        if (CalendarUtils.INSTANCE.isSameTimeZone(mWeather.getTimezone())) {
            setText(R.id.tv_now_time, "");
        } else {
            setText(R.id.tv_now_time, getResources().getString(R.string.local) + ":" + CalendarUtils.INSTANCE.getFullTime(mWeather.getTimezone()));
        }
        setText(R.id.tv_now_condition, currentWeather.getMain());
        setText(R.id.tv_now_condition_desc, currentWeather.getDescription());
        setText(R.id.tv_now_temp, UnitsUtils.INSTANCE.getTemperatureInt(mainData.getTemp(),this) + UnitsUtils.INSTANCE.getDegreesUnits(this));
        setText(R.id.tv_now_real_feel, "\uf055 " + UnitsUtils.INSTANCE.getTemperatureInt(mainData.getFeelsLike(), this) + UnitsUtils.INSTANCE.getDegreesUnits(this));
        setText(R.id.tv_now_rain, getString(com.welrovan.smart.android.snakegame.R.string.icon_cloudiness) + " " + mWeather.getClouds().getAll() + getString(com.welrovan.smart.android.snakegame.R.string.percent_sign));
        setText(R.id.tv_now_icon, WeatherIconMap.getIconOpen(currentWeather.getId(), isNight));
        setText(R.id.tv_now_visibility, "\uf075 " + UnitsUtils.INSTANCE.visibilityToUnit(mWeather.getVisibility(), this));
        setText(R.id.tv_now_humidity, getString(com.welrovan.smart.android.snakegame.R.string.icon_humidity) + " " + (int) mainData.getHumidity().doubleValue() + getString(com.welrovan.smart.android.snakegame.R.string.percent_sign));
        // Stores the result's coordinates and name so reload and loadWeatherData can reuse them.
        updateCity(mWeather.getCoord().getLat(), mWeather.getCoord().getLon(), mWeather.getName());
        long last_update = sharedPreferences.getLong("last_update", 0L);
        setText(R.id.tv_update_time, DateUtils.getRelativeTimeSpanString(last_update).toString());
    }

    /**
     * Joins the stored parts. With both present you get "City, CC"; if one is empty, the plain
     * concatenation yields whichever is present, and if both are empty, an empty label. It also
     * stops the refresh spinner, because it is the last step of every rendering path.
     */
    private void setCity() {
        String city = sharedPreferences.getString("city", "");
        String countryCode = sharedPreferences.getString("country_code", "");
        String cityName = (!city.isEmpty() && !countryCode.isEmpty()) ? city + ", " + countryCode : city + countryCode;
        setText(R.id.tv_city_name, cityName);
        mRefreshLayout.setRefreshing(false);
    }

    /**
     * When location mode is off (a searched city), the coordinates and name are written and shown
     * at once, and country_code keeps the value setCity(City) stored. When location mode is on, a
     * reverse geocode on the IO thread fetches the country code. City and country are written only
     * if an address comes back, while the coordinates are still written. setCity then runs on the
     * main thread even if geocoding threw.
     */
    private void updateCity(double latitude, double longitude, String cityName) {
        if (!WeatherPreference.isUseLocationEnabled(getApplicationContext())) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putFloat("latitude", (float) latitude);
            editor.putFloat("longitude", (float) longitude);
            editor.putString("city", cityName);
            editor.apply();
            setCity();
            return;
        }
        AppExecutors.INSTANCE.executeOnIoThread(() -> {
            try {
                SharedPreferences.Editor editor = sharedPreferences.edit();
                // Geocoder lookups block and may throw (for example, with no network). That is why
                // this runs on the IO executor inside the try.
                Geocoder geocoder = new Geocoder(this, Locale.getDefault());
                List<Address> addresses = geocoder.getFromLocation(latitude, longitude, 1);
                if (addresses != null && !addresses.isEmpty()) {
                    String countryCode = addresses.get(0).getCountryCode();
                    editor.putString("city", cityName);
                    editor.putString("country_code", countryCode);
                }
                editor.putFloat("latitude", (float) latitude);
                editor.putFloat("longitude", (float) longitude);
                editor.apply();
            } catch (Exception e) {
                e.printStackTrace();
            }
            AppExecutors.INSTANCE.executeOnMainThread(this::setCity);
        });
    }

    /**
     * Missing ids and non-TextView views are ignored silently, so absent fields in a layout are
     * skipped.
     */
    private void setText(int res, String text) {
        View view = findViewById(res);
        if (view instanceof TextView) ((TextView) view).setText(text);
    }

    // search
    private SearchCityAdapter mSearchCityAdapter;
    /**
     * The same list instance is handed to the adapter, so clearing it here and notifying the
     * adapter empties the visible results.
     */
    private List<DatabaseUtils.City> mCites;

    /**
     * Pushes the view below the status bar; the cast requires the view's parent to be a
     * FrameLayout.
     */
    private void updateStatusMargin(View view) {
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) view.getLayoutParams();
        params.topMargin = getStatusBarHeight();
        view.setLayoutParams(params);
    }

    /**
     * Sets up the result list and search box, then triggers the first load. If the layout has no
     * search view, setup returns before the final loadLastFoundCity, so no load starts from here.
     */
    private void initSearch() {
        RecyclerView recyclerView = findViewById(R.id.search_recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        mCites = new ArrayList<>();
        mSearchCityAdapter = new SearchCityAdapter(this, mCites);
        recyclerView.setAdapter(mSearchCityAdapter);
        updateStatusMargin(findViewById(R.id.swipe_refresh));
        View header = findViewById(R.id.header);
        SearchView searchView = findViewById(R.id.search_view);
        if (searchView == null) return;
        View searchBtn = findViewById(R.id.ib_search);
        // Opening the overlay clears old results first. loadLastFoundCity then sees an empty list
        // and always starts a weather load.
        searchBtn.setOnClickListener((v) -> {
            findViewById(R.id.search_root).setVisibility(View.VISIBLE);
            searchView.setQuery("", false);
            mCites.clear();
            searchView.setIconified(false);
            loadLastFoundCity();
        });
        searchView.setQueryHint(getString(com.welrovan.smart.android.snakegame.R.string.hint_activity_search));
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String s) {
                // Queries of two or more characters run the database search. Shorter ones just
                // empty the list; for example, "P" clears it and "Pa" searches.
                if (s.length() > 1) {
                    mSearchCityAdapter.getFilter().filter(s);
                } else {
                    mCites.clear();
                    mSearchCityAdapter.notifyDataSetChanged();
                }
                return true;
            }

            @Override
            public boolean onQueryTextChange(String s) {
                if (s.length() > 1) {
                    mSearchCityAdapter.getFilter().filter(s);
                } else {
                    mCites.clear();
                    mSearchCityAdapter.notifyDataSetChanged();

                }
                return true;
            }
        });
        // Returning false lets the SearchView also run its default collapse after the overlay is
        // hidden.
        searchView.setOnCloseListener(() -> {
            findViewById(R.id.search_root).setVisibility(View.GONE);
            return false;
        });
        loadLastFoundCity();
    }

    /**
     * Clearing loading tells any pending timeout that a fix arrived, so its fallback returns
     * early. The dialog is dismissed through the main handler, further updates are removed, and
     * the fix is passed to onLocationFound. Any exception in this chain is swallowed.
     */
    private final LocationListener mLocationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            if (isDestroyed) return;
            try {
                loading = false;
                mMainHandler.post(() -> {
                    if (mProgressDialog != null && !isDestroyed) mProgressDialog.dismiss();
                });
                if (hasLocationPermission()) {
                    mLocationManager.removeUpdates(this);
                }
                onLocationFound(location);
            } catch (Exception ignore) {
            }
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        public void onStatusChanged(String s, Bundle bundle) {

        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
        }

    };

    /**
     * Asks the GPS provider for one fix, delivered on the calling thread's looper. That thread
     * needs a looper, and the callers here run on the main thread. Earlier registrations are
     * removed first so only one request is pending. After LOCATION_TIMEOUT_IN_MS, if no fix has
     * cleared loading, the last best location is fed through the same listener, or a timeout toast
     * is shown when there is none.
     */
    public void gpsRequestLocation() {
        final android.os.Looper looper = android.os.Looper.myLooper();
        mLocationManager.removeUpdates(mLocationListener);
        mLocationManager.requestSingleUpdate(LocationManager.GPS_PROVIDER, mLocationListener, looper);
        loading = true;

        new Handler(looper).postDelayed(() -> {
            mLocationManager.removeUpdates(mLocationListener);
            if (!loading) {
                return;
            }
            mMainHandler.post(() -> {
                loading = false;
                if (mProgressDialog != null && !isDestroyed) mProgressDialog.dismiss();
                Location location = WeatherApi.INSTANCE.getLastBestLocation(this);
                if (location != null) {
                    mRefreshLayout.setRefreshing(false);
                    mLocationListener.onLocationChanged(location);
                } else {
                    Toast.makeText(this, "Location Request Timeout", Toast.LENGTH_SHORT).show();
                }
            });

        }, LOCATION_TIMEOUT_IN_MS);
    }

    /**
     * True only on M and above when the permission is not yet granted.
     */
    private boolean shouldAskPermission(String permission) {
        return ATLEAST_M && ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED;
    }

    public boolean hasPermission(String permission) {
        return !ATLEAST_M || ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Returns PERMITTED when the permission is already granted or the device is below M, DISABLE
     * when a permanent denial was recorded, and ASK otherwise.
     */
    private PermissionState checkPermissionState(String permission) {
        if (!shouldAskPermission(permission) || !ATLEAST_M) {
            return PermissionState.PERMITTED;
        }
        if (isDisabledPermission(permission)) {
            return PermissionState.DISABLE;
        }
        return PermissionState.ASK;
    }

    /**
     * One boolean per permission name, under the key "disabled_" plus the permission, in the
     * "_permission" preferences.
     */
    private void disabledPermission(String permission, boolean disable) {
        getSharedPreferences("_permission", MODE_PRIVATE).edit().putBoolean("disabled_" + permission, disable).apply();
    }

    private boolean isDisabledPermission(String permission) {
        return getSharedPreferences("_permission", MODE_PRIVATE).getBoolean("disabled_" + permission, false);
    }

    /**
     * Switching location mode on makes updateCity reverse-geocode and makes loadWeatherData prefer
     * the device location on later loads.
     */
    private void onLocationFound(Location location) {
        try {
            WeatherPreference.setUseLocationEnabled(getApplicationContext(), true);
            loadWeather(location.getLatitude(), location.getLongitude());
        } catch (Exception e) {
        }
    }

    /**
     * Decides whether a cached result may stand in for a fetch. The allowed cache age shrinks as
     * the new position moves away from the stored one, in the units WeatherApi.distance returns,
     * and being offline always allows the cache.
     */
    private void loadWeather(double latitude, double longitude) {
        boolean isNetworkAvailable = WeatherApi.INSTANCE.isNetworkAvailable(this);
        float oldLat = sharedPreferences.getFloat("latitude", 0);
        float oldLon = sharedPreferences.getFloat("longitude", 0);
        long updateTime = sharedPreferences.getLong("last_update", 0);
        double distance = WeatherApi.INSTANCE.distance(oldLat, oldLon, latitude, longitude);
        // the farther the new position, the shorter the cached result stays valid (minutes)
        int minutes = distance > 30000 ? 0 : (distance > 10000 ? 30 : (distance > 5000 ? 60 : (distance > 1000 ? 120 : 180)));
        // For example, a distance of 7000 gives 60 minutes; a last update 45 minutes ago is
        // 2,700,000 ms, under 3,600,000 ms, so the cache is allowed. A distance over 30000 gives 0
        // minutes, so an online device always fetches.
        boolean cacheIfRecent = !isNetworkAvailable || (System.currentTimeMillis() - updateTime) < (minutes * 60 * 1000L);
        loadFreshWeather(latitude, longitude, cacheIfRecent);
    }

    /**
     * Offline, it skips the fetch and shows the cache or an error dialog. Online, the fetch
     * callback stores mWeather, then posts the rendering and dialog and spinner cleanup to the
     * main handler. An error falls back to loadFromCacheOrError with the message.
     */
    private void loadFreshWeather(double latitude, double longitude, boolean cacheIfRecent) {
        if (!WeatherApi.INSTANCE.isNetworkAvailable(this)) {
            loadFromCacheOrError(null);
            return;
        }

        WeatherApi.INSTANCE.fetchWeather(
                getApplicationContext(),
                cacheIfRecent,
                latitude,
                longitude,
                "",
                "WeatherXActivity",
            result -> {
                // The callback can arrive after the activity is destroyed; touching its views then
                // is skipped.
                if (isDestroyed) {
                    return;
                }

                if (result instanceof WeatherApi.WeatherResult.Success) {
                    WeatherApi.WeatherResult.Success success = (WeatherApi.WeatherResult.Success) result;
                    mWeather = success.getData();
                    mMainHandler.post(() -> {
                        isWeatherChanged = true;
                        updateCurrentWeather();
                        if (mProgressDialog != null && !isDestroyed) {
                            mProgressDialog.dismiss();
                        }
                        mRefreshLayout.setRefreshing(false);
                    });
                } else if (result instanceof WeatherApi.WeatherResult.Error) {
                    WeatherApi.WeatherResult.Error error = (WeatherApi.WeatherResult.Error) result;
                    mMainHandler.post(() -> {
                        mRefreshLayout.setRefreshing(false);
                        if (mProgressDialog != null && !isDestroyed) {
                            mProgressDialog.dismiss();
                        }
                        loadFromCacheOrError(error.getMessage());
                    });
                }
            }
        );
    }

    /**
     * Same flow as gpsRequestLocation but with the network provider. It does not remove earlier
     * registrations first, and its timeout returns early once the activity is destroyed.
     */
    public void networkRequestLocation() {
        final android.os.Looper looper = android.os.Looper.myLooper();
        mLocationManager.requestSingleUpdate(LocationManager.NETWORK_PROVIDER, mLocationListener, looper);
        loading = true;
        new Handler(looper).postDelayed(() -> {
            if (isDestroyed) return;
            mLocationManager.removeUpdates(mLocationListener);
            if (!loading) {
                return;
            }
            mMainHandler.post(() -> {
                loading = false;
                Location location = WeatherApi.INSTANCE.getLastBestLocation(this);
                if (mProgressDialog != null && !isDestroyed) mProgressDialog.dismiss();
                if (location != null) {
                    mRefreshLayout.setRefreshing(false);
                    mLocationListener.onLocationChanged(location);
                } else {
                    Toast.makeText(this, "Location Request Timeout", Toast.LENGTH_SHORT).show();
                }
            });
        }, LOCATION_TIMEOUT_IN_MS);
    }

    /**
     * Entry point after a settings check succeeds: asks for permission when it is missing,
     * otherwise starts detection.
     */
    private void requestLocation() {
        if (!hasLocationPermission()) {
            requestLocationPermission();
        } else {
            detectLocation();
        }
    }

    /**
     * Builds a fresh progress dialog that only its Cancel button can close, then prefers GPS over
     * the network provider. With neither enabled, it asks for a location settings change instead
     * of showing the dialog. The dialog is shown through a post, and only while the activity is
     * not finishing.
     */
    private void detectLocation() {
        boolean isGPSEnabled = mLocationManager.getAllProviders().contains(LocationManager.GPS_PROVIDER)
                && mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        boolean isNetworkEnabled = mLocationManager.getAllProviders().contains(LocationManager.NETWORK_PROVIDER)
                && mLocationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        mProgressDialog = new ProgressDialog(this)
                .setMessage(getString(com.welrovan.smart.android.snakegame.R.string.progressDialog_gps_locate)).create();
        mProgressDialog.setCancelable(false);
        // Cancel stops the spinner and the pending update; removeUpdates can throw
        // SecurityException without permission, which is ignored.
        mProgressDialog.setButton(AlertDialog.BUTTON_NEGATIVE, getString(android.R.string.cancel), (dialog, which) -> {
            try {
                mRefreshLayout.setRefreshing(false);
                Toast.makeText(this, "Location Request Cancelled", Toast.LENGTH_SHORT).show();
                mLocationManager.removeUpdates(mLocationListener);
            } catch (SecurityException ignored) {
            }
        });
        if (isGPSEnabled) {
            mRefreshLayout.setRefreshing(true);
            gpsRequestLocation();
            if (!isFinishing()) mMainHandler.post(() -> mProgressDialog.show());
        } else if (isNetworkEnabled) {
            mRefreshLayout.setRefreshing(true);
            networkRequestLocation();
            if (!isFinishing()) mMainHandler.post(() -> mProgressDialog.show());
        } else {
            requestLocationSettings();
        }
    }

    /**
     * Returning from the app details screen reloads from scratch. From the settings resolution, OK
     * retries detection and Cancel offers the system settings dialog. From the system location
     * screen, it proceeds only if location permission is now held.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (REQUEST_SETTING == requestCode) {
            loadWeatherData();
        } else if (requestCode == REQUEST_CHECK_SETTINGS) {
            switch (resultCode) {
                case Activity.RESULT_OK:
                    detectLocation();
                    break;
                case Activity.RESULT_CANCELED:
                    showSettingsAlert();
                    break;
            }
        } else if (requestCode == REQUEST_ENABLE_GPS) {
            if (hasLocationPermission()) {
                onLocationPermissionGranted();
            }
        }
    }

    /**
     * Uses the device location when location mode is on and permission is held; otherwise it uses
     * the stored coordinates. A stored 0 in either coordinate counts as "none stored" and leads to
     * a permission request. Otherwise the cache is allowed if the last update is under 2 minutes
     * old; for example, 90,000 ms is under 120,000 ms.
     */
    private void loadWeatherData() {
        if (hasLocationPermission() && WeatherPreference.isUseLocationEnabled(getApplicationContext())) {
            onLocationPermissionGranted();
        } else {
            float latitude = sharedPreferences.getFloat("latitude", 0);
            float longitude = sharedPreferences.getFloat("longitude", 0);
            if (latitude == 0 || longitude == 0) {
                requestLocationPermission();
            } else {
                long last_update = sharedPreferences.getLong("last_update", 0);
                boolean isRecent = (System.currentTimeMillis() - last_update) < (2 * 60 * 1000L);
                loadFreshWeather(latitude, longitude, isRecent);
            }
        }
    }

    /**
     * A last known fix is used at once, with no dialog or wait; only without one does
     * detectLocation request a new fix.
     */
    private void onLocationPermissionGranted() {
        boolean isGPSEnabled = mLocationManager.getAllProviders().contains(LocationManager.GPS_PROVIDER)
                && mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        boolean isNetworkEnabled = mLocationManager.getAllProviders().contains(LocationManager.NETWORK_PROVIDER)
                && mLocationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

        if (!isGPSEnabled && !isNetworkEnabled) {
            requestLocationSettings();
        } else {
            Location location = WeatherApi.INSTANCE.getLastBestLocation(this);
            if (location == null) {
                detectLocation();
            } else {
                mRefreshLayout.setRefreshing(false);
                onLocationFound(location);
            }
        }
    }

    /**
     * With permission held, this always re-detects the device location. Because onLocationFound
     * turns location mode on, a pull refresh switches back from a searched city to the device
     * position.
     */
    private void refresh() {
        if (hasLocationPermission()) {
            boolean isGPSEnabled = mLocationManager.getAllProviders().contains(LocationManager.GPS_PROVIDER)
                    && mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
            boolean isNetworkEnabled = mLocationManager.getAllProviders().contains(LocationManager.NETWORK_PROVIDER)
                    && mLocationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
            if (!isGPSEnabled && !isNetworkEnabled) {
                requestLocationSettings();
            } else {
                detectLocation();
            }
        } else {
            requestLocationPermission();
        }
    }

    /**
     * The refresh button reloads the stored coordinates, whether from a picked city or the last
     * location, using the 2-minute cache rule. Without stored coordinates it falls back to
     * loadWeatherData.
     */
    private void reload() {
        float latitude = sharedPreferences.getFloat("latitude", 0);
        float longitude = sharedPreferences.getFloat("longitude", 0);
        if (latitude != 0 && longitude != 0) {
            long last_update = sharedPreferences.getLong("last_update", 0);
            boolean isRecent = (System.currentTimeMillis() - last_update) < (2 * 60 * 1000L);
            loadFreshWeather(latitude, longitude, isRecent);
        } else {
            loadWeatherData();
        }
    }

    /**
     * Asks Play services whether high-accuracy location is possible, with the always-show flag
     * set. On success it continues to requestLocation. When a resolution is required, the system
     * dialog is started and its answer returns under REQUEST_CHECK_SETTINGS. An unfixable state is
     * only logged.
     */
    private void requestLocationSettings() {
        LocationSettingsRequest.Builder locationSettingsRequestBuilder = new LocationSettingsRequest
                .Builder();
        LocationRequest locationRequest = new LocationRequest().setPriority(LocationRequest
                .PRIORITY_HIGH_ACCURACY);
        locationSettingsRequestBuilder.addLocationRequest(locationRequest);
        locationSettingsRequestBuilder.setAlwaysShow(true);
        LocationSettingsRequest locationSettingsRequest = locationSettingsRequestBuilder.build();
        SettingsClient settingsClient = LocationServices.getSettingsClient(this);
        settingsClient.checkLocationSettings(locationSettingsRequest)
                .addOnSuccessListener(locationSettingsResponse -> requestLocation())
                .addOnFailureListener(e -> {
                    if (e instanceof ApiException) {
                        switch (((ApiException) e).getStatusCode()) {
                            case LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE:
                                Log.e("GPS", "Location settings are inadequate, and cannot be " +
                                        "fixed here. Fix in Settings.");
                                break;
                            case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:
                                if (e instanceof ResolvableApiException) {
                                    try {
                                        ResolvableApiException rae = (ResolvableApiException) e;
                                        rae.startResolutionForResult(WeatherXActivity.this, REQUEST_CHECK_SETTINGS);
                                    } catch (IntentSender.SendIntentException sie) {
                                        Log.e("GPS", "Unable to execute request.");
                                    }
                                }
                                break;
                        }
                    }
                })
                .addOnCanceledListener(() -> Log.e("GPS", "checkLocationSettings -> onCanceled"));
    }

    /**
     * Opens the system location settings; the return arrives under REQUEST_ENABLE_GPS. A failure
     * to launch is ignored.
     */
    private void openGpsEnableSetting() {
        try {
            Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
            startActivityForResult(intent, REQUEST_ENABLE_GPS);
        } catch (Exception ignored) {
        }
    }

    /**
     * Shown after the user declines the settings resolution. It cannot be dismissed without a
     * button, and both buttons stop the refresh spinner.
     */
    private void showSettingsAlert() {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
        alertDialog.setTitle(com.welrovan.smart.android.snakegame.R.string.alert_gps_title);
        alertDialog.setMessage(com.welrovan.smart.android.snakegame.R.string.alert_gps_msg);
        alertDialog.setPositiveButton(com.welrovan.smart.android.snakegame.R.string.btn_settings, (dialog, which) -> {
            openGpsEnableSetting();
            mRefreshLayout.setRefreshing(false);
        });
        alertDialog.setNegativeButton(com.welrovan.smart.android.snakegame.R.string.btn_cancel, (dialog, which) -> {
            dialog.cancel();
            mRefreshLayout.setRefreshing(false);
        });
        alertDialog.setCancelable(false);
        alertDialog.show();
    }

    /**
     * Requests only the permissions not flagged as permanently denied. When both are flagged, the
     * system will not show its prompt, so a dialog pointing to the app settings is shown instead.
     */
    private void requestLocationPermission() {
        List<String> requestPermission = new ArrayList<>();

        for (String p : PERMISSIONS_LOCATION) {
            if (checkPermissionState(p) != PermissionState.DISABLE) {
                requestPermission.add(p);
            }
        }
        if (!requestPermission.isEmpty()) {
            locationPermissionRequest.launch(requestPermission.toArray(new String[requestPermission.size()]));
        }

        else {
            showAlertForLocation();
        }

    }


    /**
     * Paints a cached result, if any, without touching the network.
     */
    private void loadFromCacheOnly() {
        OneCallResults weatherCache = WeatherApi.INSTANCE.getCachedResult(this, true);
        if (weatherCache != null) {
            mWeather = weatherCache;
            updateCurrentWeather();
        }
    }


    /**
     * The cache wins whenever present. Without it, being offline shows a no-internet dialog that
     * closes the activity, and a fetch error message shows a retry-later dialog that also closes
     * it. Online with a null message, nothing is shown.
     */
    private void loadFromCacheOrError(String msg) {
        OneCallResults weatherCache = WeatherApi.INSTANCE.getCachedResult(this, true);
        if (weatherCache != null) {
            mWeather = weatherCache;
            updateCurrentWeather();
        } else if (!WeatherApi.INSTANCE.isNetworkAvailable(this)) {
            new AlertDialog.Builder(this).setMessage(com.welrovan.smart.android.snakegame.R.string.no_internet)
                    .setPositiveButton(android.R.string.ok, (dialog, which) -> finish())
                    .create().show();
        } else if (msg != null) {
            Log.e("AA", msg);
            new AlertDialog.Builder(this).setMessage("Please try after some time")
                    .setPositiveButton(android.R.string.ok, (dialog, which) -> finish())
                    .create().show();
        }
    }

    /**
     * Hides the overlay and fetches the chosen city with the cache bypassed, then stores it. When
     * online, rendering is posted to the main handler and so runs after setCity has switched
     * location mode off, which makes updateCity take its non-geocoding branch.
     */
    private void select(DatabaseUtils.City city) {
        findViewById(R.id.search_root).setVisibility(View.GONE);
        loadFreshWeather(city.getCoord().getLat(), city.getCoord().getLon(), false);
        setCity(city);
    }

    /**
     * Coordinates are narrowed to float to match the other preference writes. Turning location
     * mode off keeps later loads on this city until a refresh or location grant.
     */
    private void setCity(DatabaseUtils.City city) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString("city", city.getName());
        editor.putString("country_code", city.getCountry());
        editor.putFloat("latitude", (float) city.getCoord().getLat().doubleValue());
        editor.putFloat("longitude", (float) city.getCoord().getLon().doubleValue());
        editor.apply();
        WeatherPreference.setUseLocationEnabled(getApplicationContext(), false);
    }

    /**
     * Acts only while no search results are listed. With no stored city and a false result from
     * initUserData, it asks for location permission; otherwise loadWeatherData picks the source.
     */
    private void loadLastFoundCity() {
        if (mCites.isEmpty()) {
            String city = sharedPreferences.getString("city", "");
            if (city.isEmpty() && !WeatherApi.INSTANCE.initUserData(getApplicationContext())) {
                requestLocationPermission();
            } else {
                loadWeatherData();
            }
        }
    }

    /**
     * True while a single location update is pending; cleared by the listener or by the timeout
     * handler.
     */
    private boolean loading = false;

    /**
     * Shows city search results from the shared mCites list. The filter fills that list from the
     * local city database and records the query used for highlighting.
     */
    private static class SearchCityAdapter extends RecyclerView.Adapter<SearchCityAdapter.SearchCityHolder> implements Filterable {
        private final List<DatabaseUtils.City> mCites;
        private final WeatherXActivity mActivity;
        private final LayoutInflater mInflater;
        private String currentQuery = "";

        public static class SearchCityHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
            private final WeatherXActivity mActivity;
            private final TextView mCityName;
            private final TextView mCountryName;
            private DatabaseUtils.City mCity;

            SearchCityHolder(WeatherXActivity activity, View itemView) {
                super(itemView);
                mActivity = activity;
                mCityName = itemView.findViewById(R.id.city_name);
                mCountryName = itemView.findViewById(R.id.country_code);
                itemView.setOnClickListener(this);
            }

            /**
             * Bolds the query in the city name when it matches there. Only if the name does not
             * match is the country checked; for example, "par" bolds "Par" in "Paris".
             */
            void bindCity(DatabaseUtils.City city, String query) {
                mCity = city;
                mCityName.setText(city.getName());
                mCountryName.setText(city.getCountry());
                if (!query.isEmpty()) {
                    if (city.getName().toLowerCase().contains(query.toLowerCase())) {
                        highlightText(mCityName, city.getName(), query);
                    } else if (city.getCountry().toLowerCase().contains(query.toLowerCase())) {
                        highlightText(mCountryName, city.getCountry(), query);
                    }
                }
            }

            /**
             * Pattern.quote makes regex characters in the query match literally, and
             * case-insensitive matching bolds every occurrence. Any failure falls back to the
             * plain text.
             */
            public static void highlightText(TextView txtView, String text, String query) {
                try {
                    SpannableStringBuilder spannable = new SpannableStringBuilder(text);
                    Pattern pattern = Pattern.compile(Pattern.quote(query), Pattern.CASE_INSENSITIVE);
                    Matcher matcher = pattern.matcher(text);
                    while (matcher.find()) {
                        spannable.setSpan(new StyleSpan(Typeface.BOLD), matcher.start(), matcher.end(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }
                    txtView.setText(spannable);
                } catch (Exception ignored) {
                    txtView.setText(text);
                }

            }

            @Override
            public void onClick(View view) {
                // Marks the tapped row before the overlay is hidden by select.
                view.setBackgroundColor(Color.rgb(227, 227, 227));
                mActivity.select(mCity);
            }
        }

        SearchCityAdapter(WeatherXActivity activity, List<DatabaseUtils.City> citesList) {
            mCites = citesList;
            mActivity = activity;
            mInflater = mActivity.getLayoutInflater();
        }

        @Override
        public int getItemCount() {
            return mCites != null ? mCites.size() : 0;
        }

        @Override
        public void onBindViewHolder(@NonNull SearchCityHolder holder, int position) {
            holder.bindCity(mCites.get(position), currentQuery);
        }

        @NonNull
        @Override
        public SearchCityHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = mInflater.inflate(R.layout.city_item, parent, false);
            return new SearchCityHolder(mActivity, view);
        }

        /**
         * Each call returns a new Filter. Per the Filter contract, performFiltering runs on a
         * worker thread and publishResults on the UI thread, which replaces the shared list's
         * contents in place.
         */
        @Override
        public Filter getFilter() {
            return new Filter() {
                @Override
                protected FilterResults performFiltering(CharSequence constraint) {
                    FilterResults results = new FilterResults();
                    // Recorded before results are published, so rows are bound with the query that
                    // produced them.
                    currentQuery = constraint.toString();
                    List<DatabaseUtils.City> result = LocationDbHelper.searchCity(mActivity, currentQuery);
                    results.values = result;
                    results.count = result.size();
                    return results;
                }

                @Override
                protected void publishResults(CharSequence constraint, FilterResults results) {
                    mCites.clear();
                    if (results.values != null) {
                        mCites.addAll(((ArrayList<DatabaseUtils.City>) results.values));
                    }
                    notifyDataSetChanged();
                }
            };
        }
    }

    /**
     * Looks up the platform status bar dimension by name and returns 0 when it is absent.
     */
    public int getStatusBarHeight() {
        int result = 0;
        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = getResources().getDimensionPixelSize(resourceId);
        }

        return result;
    }
    /**
     * Offers the app details screen when location is permanently denied. Returning from it arrives
     * under REQUEST_SETTING and reloads. Showing through runOnUiThread lets this be called from
     * any thread.
     */
    public void showAlertForLocation() {
        String permission = getString(com.welrovan.smart.android.snakegame.R.string.permission_dialog_title)+" "+getString(com.welrovan.smart.android.snakegame.R.string.permission_title_location);
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this)
                .setTitle(permission).setMessage(com.welrovan.smart.android.snakegame.R.string.permission_desc_location).setPositiveButton(com.welrovan.smart.android.snakegame.R.string.btn_continue, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        startAppSetting();
                        dialogInterface.dismiss();
                    }
                })
                .setNegativeButton(com.welrovan.smart.android.snakegame.R.string.btn_cancel,null);

        AlertDialog dialog = alertDialog.create();
        runOnUiThread(dialog::show);
    }

	/**
	 * Returns false if the settings screen could not be launched.
	 */
	public boolean startAppSetting() {
		try {
			startActivityForResult(getAppSettings(), REQUEST_SETTING);
			return true;
		}catch (Exception e){
		}
		return false;
	}
    /**
     * Builds an intent for this package's details screen that stays out of history and recents. If
     * building it throws, a bare details action without package data is returned.
     */
    public Intent getAppSettings(){
        try{
            Intent i = new Intent();
            i.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            i.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
            i.setData(Uri.fromParts("package", getPackageName(), null));
            return i;
        }catch (Exception ignored) {
        }

        Intent i = new Intent();
        i.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        return i;
    }

    /**
     * Outcome of checkPermissionState: ask the user, skip because the user permanently denied it,
     * or already granted.
     */
    private enum PermissionState {
        ASK, DISABLE, PERMITTED
    }
}
