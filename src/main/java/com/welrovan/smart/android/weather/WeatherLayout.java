/*
 * Drives the home-screen weather view through its load, onResume and onClick entry points. load
 * chooses between a network refresh and the cache using two timers: time for the last shown data
 * and errorTime for the last failed fetch. A static loadingWeather flag keeps only one fetch
 * running across all instances. Cache reads run on the IO executor, and results are applied on the
 * main thread. Errors fall back to the cached result when one exists and otherwise show a dimmed
 * permission or location message. Tapping either asks for location permission or opens
 * WeatherXActivity.
 */
package com.welrovan.smart.android.weather;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.location.LocationManager;
import android.util.AttributeSet;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.welrovan.smart.android.R;
import com.welrovan.smart.android.diy.ThemeHelper;
import com.welrovan.smart.android.settings.AppSettings;
import com.welrovan.smart.android.theme.api.AppExecutors;
import com.welrovan.smart.android.theme.api.RequestServiceImpl;
import com.welrovan.smart.android.utils.PermisssionUtils;
import com.welrovan.smart.android.weather.common.WeatherApi;
import com.welrovan.smart.android.weather.common.WeatherPreference;
import com.welrovan.smart.android.weather.models.OneCallResults;
import com.welrovan.smart.android.weather.util.WeatherIconMap;
import com.welrovan.smart.android.widget.WeatherImageView;

import java.util.Locale;

/**
 * Home-screen weather view. It shows cached or freshly fetched weather, or a fallback text, and
 * opens WeatherXActivity when tapped.
 */
public class WeatherLayout extends FrameLayout implements View.OnClickListener, PermisssionUtils.IOnPermissionActivity {

    /**
     * Static, so a fetch started by any WeatherLayout blocks refresh in all the others until its
     * callback clears it.
     */
    private static boolean loadingWeather;
    private final WeatherImageView mImage;
    private final TextView tempText;
    private final int textColor;
    /**
     * The same color with alpha 150 of 255, used for the message shown when there is no weather.
     */
    private final int textColorDisable;
    /**
     * Time of the last failed fetch; it blocks automatic refreshes for ten minutes.
     */
    private long errorTime = 0;
    /**
     * Time weather was last shown; fresh data is fetched once this is over thirty minutes old.
     */
    private long time = 0;

    public WeatherLayout(Context context) {
        this(context, null);
    }

    public WeatherLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public WeatherLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        View.inflate(getContext(), R.layout.layout_weather, this);
        // ThemeHelper is initialized before the theme color is read from it below.
        ThemeHelper.init(context);
        mImage = findViewById(R.id.image_cloud);
        tempText = findViewById(R.id.temp_view);
        textColor = ThemeHelper.get().getTheme().getColor("clock_date", Color.WHITE);
        textColorDisable = Color.argb(150, Color.red(textColor), Color.green(textColor), Color.blue(textColor));
        tempText.setTextColor(textColor);
        this.setOnClickListener(this);
    }


    public void load() {
        if (!AppSettings.get().isDesktopWeatherInfo()) {
            setVisibility(INVISIBLE);
            return;
        }
        setVisibility(VISIBLE);
        if (!hasPermissions()) {
            setError(getResources().getString(R.string.no_permission));
            return;
        }
        if (!isLocationEnabled()) {
            setError(getResources().getString(R.string.no_location));
            return;
        }
        long currentTimeMillis = System.currentTimeMillis();
        // Both timers start at 0, so the first load refreshes. Example: with data shown 40 minutes
        // ago and an error 5 minutes ago, the cache is used because the ten minute error wait has
        // not passed.
        if (currentTimeMillis - time > 30 * 60 * 1000 && currentTimeMillis - errorTime > 10 * 60 * 1000) {
            refresh(false);
        } else {
            loadCache();
        }
    }

    private void refresh(boolean force) {
        // Forced refreshes come from an empty cache and need both network and location. Without
        // them the error path runs instead of a fetch.
        if (force && (!WeatherApi.INSTANCE.isNetworkAvailable(getContext()) || !isLocationEnabled())) {
            setError(getResources().getString(R.string.no_location));
            return;
        }
        // Skips the fetch while one is in flight. The flag is cleared only in the Success and
        // Error branches below.
        if (loadingWeather) return;
        loadingWeather = true;
        WeatherApi.INSTANCE.fetchWeatherFromWidget(getContext(), true, force, "WeatherWidget", null, result -> {
            if (result instanceof WeatherApi.WeatherResult.Success) {
                final WeatherApi.WeatherResult.Success success = (WeatherApi.WeatherResult.Success) result;
                loadingWeather = false;
                // Success stamps time, which defers the next automatic refresh by thirty minutes;
                // an error stamps errorTime instead.
                time = System.currentTimeMillis();
                setData(success.getData());
            } else if (result instanceof WeatherApi.WeatherResult.Error) {
                final WeatherApi.WeatherResult.Error error = (WeatherApi.WeatherResult.Error) result;
                loadingWeather = false;
                errorTime = System.currentTimeMillis();
                setError(error.getMessage());
            }
        });
    }

    public void onResume() {
        if (!AppSettings.get().isDesktopWeatherInfo()) return;
        // Set when WeatherXActivity was opened from here. On return the view reloads from the
        // cache, then clears the flag.
        if (WeatherXActivity.isWeatherChanged) {
            loadCache();
            WeatherXActivity.isWeatherChanged = false;
        }
    }

    @Override
    public void onClick(View v) {
        if (!AppSettings.get().isDesktopWeatherInfo()) return;
        if (!hasPermissions()) {
            requestPermisssion();
        } else {
            // Without a network, a dialog is shown instead of opening the weather screen.
            if (!RequestServiceImpl.isNetworkAvailable(getContext())) {
                new AlertDialog.Builder(new ContextThemeWrapper(getContext(), android.R.style.Theme_DeviceDefault_Light_Dialog))
                        .setMessage(R.string.no_internet).setPositiveButton(android.R.string.ok, null)
                        .create().show();
            } else {
                // Set before the launch, so onResume reloads from the cache when the user returns.
                WeatherXActivity.isWeatherChanged = true;
                getContext().startActivity(new Intent(getContext(), WeatherXActivity.class));
            }
        }
    }

    private boolean isLocationEnabled() {
        // Either the GPS or the network provider counts as enabled.
        LocationManager locationManager = (LocationManager) getContext().getSystemService(Context.LOCATION_SERVICE);
        return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) || locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
    }

    private void setData(OneCallResults data) {
        // A missing or empty weather list shows the dimmed message instead of data.
        if (data.getWeather() != null && data.getWeather().size() > 0) {
            time = System.currentTimeMillis();
            // The icon tag comes from the first weather entry's id and a night flag computed from
            // sunrise and sunset.
            String openWatherTag = WeatherIconMap.getOpenWatherTag(data.getWeather().get(0).getId(), WeatherIconMap.isNight(data.getSys().getSunrise(), data.getSys().getSunset()));
            mImage.loadData(openWatherTag);
            tempText.setTextColor(textColor);
            boolean isCelsius = WeatherPreference.getTemperatureUnit(getContext()).equals("metric");
            double temp = data.getMain().getTemp();
            // The value is treated as Fahrenheit and converted only for the metric unit. Example:
            // 68 gives (68 - 32) * 5 / 9 = 20, printed with no decimals as 20 and followed by C.
            float degrees = (float) (isCelsius ? ((temp - 32) * 5) / 9 : temp);
            String temperature = String.format(Locale.getDefault(), "%.0f", degrees);
            tempText.setText(getResources().getString(R.string.temperature_with_degree, temperature) + (isCelsius ? "C" : "F"));
        } else {
            tempText.setTextColor(textColorDisable);
            // The message depends on permission: with fine location granted, the problem is
            // reported as missing location.
            tempText.setText(hasPermissions() ? R.string.no_location : R.string.no_permission);
            this.mImage.setImageResource(0);
        }
    }

    private void loadCache() {
        // The cache is read on the IO executor and applied on the main thread, because setData
        // changes views.
        AppExecutors.INSTANCE.executeOnIoThread(() -> {
            OneCallResults oneCall = WeatherApi.INSTANCE.getCachedResult(getContext(), false);
            AppExecutors.INSTANCE.executeOnMainThread(() -> {
                if (oneCall != null) {
                    setData(oneCall);
                } else {
                    // An empty cache leads to a forced refresh, which first checks network and
                    // location.
                    refresh(true);
                }
            });
        });
    }

    /**
     * Shows the cached result, read with its second argument true, when there is one, and
     * otherwise the dimmed permission or location message. Any exception while filling the views
     * is swallowed.
     */
    private void setError(String message) {
        AppExecutors.INSTANCE.executeOnIoThread(() -> {
            OneCallResults oneCall = WeatherApi.INSTANCE.getCachedResult(getContext(), true);
            boolean isCelsius = WeatherPreference.getTemperatureUnit(getContext()).equals("metric");
            AppExecutors.INSTANCE.executeOnMainThread(() -> {
                try {
                    if (oneCall != null) {
                        String openWatherTag = WeatherIconMap.getOpenWatherTag(oneCall.getWeather().get(0).getId(), WeatherIconMap.isNight(oneCall.getSys().getSunrise(), oneCall.getSys().getSunset()));
                        // Showing cached data also stamps time, so load keeps using the cache for
                        // the next thirty minutes.
                        time = System.currentTimeMillis();
                        mImage.loadData(openWatherTag);
                        tempText.setTextColor(textColor);
                        float temp = (float) (isCelsius ? ((oneCall.getMain().getTemp() - 32) * 5) / 9 : oneCall.getMain().getTemp());
                        String temperature = String.format(Locale.getDefault(), "%.0f", temp);
                        tempText.setText(getResources().getString(R.string.temperature_with_degree, temperature) + (isCelsius ? "C" : "F"));
                    } else {
                        tempText.setTextColor(textColorDisable);
                        tempText.setText(hasPermissions() ? R.string.no_location : R.string.no_permission);
                        this.mImage.setImageResource(0);
                    }
                } catch (Exception e) {

                }
            });
        });

    }

    @Override
    public void requestPermisssion() {
        try {
            // Needs an Activity context. A failed cast or any other exception is caught and
            // ignored.
            PermisssionUtils.onLocationPermission((Activity) getContext());
        } catch (Exception e) {
        }
    }

    @Override
    public boolean hasPermissions() {
        // Only ACCESS_FINE_LOCATION is checked.
        return PermisssionUtils.hasPermission(getContext(), Manifest.permission.ACCESS_FINE_LOCATION);
    }

    @Override
    public boolean onActivityResultHandle(int requestCode, int resultCode, Intent intent) {
        // Activity results are never handled here.
        return false;
    }

    @Override
    public boolean onRequestPermissionsResultHandle(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Only REQUEST_LOCATION with location granted opens WeatherXActivity. The result is never
        // reported as handled.
        if (PermisssionUtils.REQUEST_LOCATION == requestCode && hasPermissions()) {
            WeatherXActivity.isWeatherChanged = true;
            getContext().startActivity(new Intent(getContext(), WeatherXActivity.class));
        }
        return false;
    }
}
