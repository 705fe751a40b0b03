/*
 * Robolectric tests of the weather feature. Each test seeds or reads the "_weather" preferences,
 * then drives WeatherApi, the WeatherLayout widget or the WeatherXActivity screen, and waits for
 * the asynchronous result. The checks look at view text, the cached result, the stored city and
 * key, and the typed WeatherResult. Together they cover display, unit toggling, city search, cache
 * age, key replacement, IP-based location and offline answers.
 */
package com.welrovan.smart.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.widget.SearchView;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.recyclerview.widget.RecyclerView;

import com.welrovan.smart.android.news.trends.TrendsApiFactory;
import com.welrovan.smart.android.settings.AppSettings;
import com.welrovan.smart.android.weather.WeatherLayout;
import com.welrovan.smart.android.weather.WeatherXActivity;
import com.welrovan.smart.android.weather.common.WeatherApi;
import com.welrovan.smart.android.weather.models.OneCallResults;
import com.welrovan.smart.android.weather.util.DatabaseUtils;
import com.welrovan.smart.android.weather.util.LocationDbHelper;
import com.welrovan.smart.android.widget.WeatherImageView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class WeatherTest {
    private Application app;

    @Before
    public void setUp() throws Exception {
        TestSupport.server();
        app = RuntimeEnvironment.getApplication();
    }

    private SharedPreferences prefs() {
        // The weather code reads and writes this preferences file, and the tests seed and inspect
        // it through this method.
        return app.getSharedPreferences("_weather", Context.MODE_PRIVATE);
    }

    /**
     * A place stored as the weather's location (Paris), as a chosen city leaves it.
     */
    private void storeParis() {
        // apply() updates the in-memory preferences at once, so a fetch started right after sees
        // this place even before the disk write ends.
        prefs().edit().putFloat("latitude", 48.8566f).putFloat("longitude", 2.3522f).putString("city", "Paris")
                .putString("country_code", "FR").putBoolean("use_location", false).apply();
    }

    private WeatherApi.WeatherResult fetch(boolean force) {
        // An AtomicReference lets a result set by the callback on another thread be seen by the
        // waiting test thread.
        AtomicReference<WeatherApi.WeatherResult> result = new AtomicReference<>();
        // Goes through the widget fetch path with force passed straight in. The callback stores
        // the result, and waitFor returns once it is non-null.
        WeatherApi.INSTANCE.fetchWeatherFromWidget(app, false, force, "test", null, result::set);
        TestSupport.waitFor(() -> result.get() != null);
        return result.get();
    }

    @Test
    public void widgetShowsTemperatureAndArtFromServer() {
        storeParis();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // Location permission and an enabled network provider are granted, yet the cached result
        // must still name the stored Paris.
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        WeatherLayout widget = new WeatherLayout(app);
        widget.load();
        TextView temp = widget.findViewById(R.id.temp_view);
        TestSupport.waitFor(() -> temp.getText().toString().endsWith("°C"));
        OneCallResults cached = WeatherApi.INSTANCE.getCachedResult(app, false);
        assertEquals("Paris", cached.getName());
        // The cached reading is taken as Fahrenheit and shown rounded in Celsius: 68.0 gives (68 −
        // 32) × 5 / 9 = 20, so the view must read "20°C".
        long celsius = Math.round((cached.getMain().getTemp() - 32) * 5 / 9);
        assertEquals(celsius + "°C", temp.getText().toString());
        assertNotNull(((WeatherImageView) widget.findViewById(R.id.image_cloud)).getDrawable());
        assertNotNull(prefs().getString("sample", null));
    }

    @Test
    public void weatherScreenShowsCityAndToggleRerendersFromCache() {
        storeParis();
        assertTrue(fetch(true) instanceof WeatherApi.WeatherResult.Success);
        WeatherXActivity screen = Robolectric.buildActivity(WeatherXActivity.class).setup().get();
        TestSupport.idleFor(500);
        TextView temp = screen.findViewById(R.id.tv_now_temp);
        TestSupport.waitFor(() -> temp.getText().toString().endsWith("°C"));
        assertEquals("Paris, FR", ((TextView) screen.findViewById(R.id.tv_city_name)).getText().toString());
        assertTrue(((TextView) screen.findViewById(R.id.tv_now_humidity)).getText().toString().endsWith("%"));
        for (int id : new int[]{R.id.tv_now_icon, R.id.tv_now_real_feel, R.id.tv_now_rain, R.id.tv_now_humidity, R.id.tv_now_visibility}) {
            // Each of these fields must use the one typeface that WeatherXActivity.getTypeface
            // gives for the app.
            assertEquals(WeatherXActivity.getTypeface(app), ((TextView) screen.findViewById(id)).getTypeface());
        }

        // The test goes offline before the toggle, so the °F text must come from the cache. The
        // check right after the toggle does not wait.
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);
        shadowOf(cm).setDefaultNetworkActive(false);
        ((ToggleButton) screen.findViewById(R.id.chkState)).setChecked(false);
        assertTrue(temp.getText().toString().endsWith("°F"));
        assertEquals("imperial", app.getSharedPreferences("_weather", 0).getString("unit", ""));
    }

    @Test
    public void searchListsParisAndChoosingItFetchesItsWeather() {
        WeatherXActivity screen = Robolectric.buildActivity(WeatherXActivity.class).setup().get();
        screen.findViewById(R.id.ib_search).performClick();
        ((SearchView) screen.findViewById(R.id.search_view)).setQuery("par", false);
        RecyclerView list = screen.findViewById(R.id.search_recycler_view);
        TestSupport.waitFor(() -> list.getAdapter().getItemCount() > 0);
        // Without a measure and layout pass the RecyclerView has no child views, and getChildAt(0)
        // would be null.
        list.measure(0, 0);
        list.layout(0, 0, 1080, 1920);
        assertEquals("Paris", ((TextView) list.getChildAt(0).findViewById(R.id.city_name)).getText().toString());
        list.getChildAt(0).performClick();
        // The click stores the city at once, while its weather arrives later and is waited for.
        assertEquals("Paris", prefs().getString("city", ""));
        TestSupport.waitFor(() -> WeatherApi.INSTANCE.getCachedResult(app, false) != null);
        assertEquals("Paris", WeatherApi.INSTANCE.getCachedResult(app, false).getName());
    }

    @Test
    public void cityListSearchPutsNameStartsFirst() {
        List<DatabaseUtils.City> found = LocationDbHelper.searchCity(app, "par");
        assertEquals("Paris", found.get(0).getName());
        assertTrue(found.stream().anyMatch(c -> c.getName().equals("Paramaribo")));
        // A blank query gives an empty list. For "jp", every city must have country JP, which an
        // empty list would also pass.
        assertTrue(LocationDbHelper.searchCity(app, " ").isEmpty());
        assertTrue(LocationDbHelper.searchCity(app, "jp").stream().allMatch(c -> c.getCountry().equals("JP")));
    }

    @Test
    public void cacheOlderThanAnHourOnlyOnRequest() throws Exception {
        // 90 × 60 = 5400 seconds old is past the one-hour limit, so only the call that allows
        // stale data returns it.
        long dt = System.currentTimeMillis() / 1000 - 90 * 60;
        prefs().edit().putString("weather_cache", new JSONObject().put("dt", dt).put("name", "Old").toString()).apply();
        assertNull(WeatherApi.INSTANCE.getCachedResult(app, false));
        assertEquals("Old", WeatherApi.INSTANCE.getCachedResult(app, true).getName());
        // dt + 3600 makes the entry 1800 seconds old, half an hour, so the default call returns
        // it.
        prefs().edit().putString("weather_cache", new JSONObject().put("dt", dt + 60 * 60).put("name", "New").toString()).apply();
        assertEquals("New", WeatherApi.INSTANCE.getCachedResult(app, false).getName());
    }

    @Test
    public void rejectedKeyIsReplacedOnce() {
        storeParis();
        // The server refuses this key. The forced fetch must still succeed by replacing it,
        // leaving a different key stored and getLoadedApi true.
        prefs().edit().putString("sample", "stolen-key").apply();
        WeatherApi.WeatherResult result = fetch(true);
        assertTrue(result instanceof WeatherApi.WeatherResult.Success);
        assertFalse("stolen-key".equals(prefs().getString("sample", "")));
        assertTrue(WeatherApi.INSTANCE.getLoadedApi());

        // With a bad key again and no cache to fall back on, the result must be the 401 error,
        // because the key is not replaced a second time.
        prefs().edit().putString("sample", "stolen-again").remove("weather_cache").apply();
        WeatherApi.WeatherResult second = fetch(true);
        assertEquals("no second key round", "API error: 401", ((WeatherApi.WeatherResult.Error) second).getMessage());
    }

    @Test
    public void ipLookupFillsLocationWhenNoneStored() {
        assertFalse(WeatherApi.INSTANCE.initUserData(app));
        boolean[] done = {false};
        // A one-element array lets the lambda set a flag that the waiting test can read.
        TrendsApiFactory.INSTANCE.loadCountry(app, success -> done[0] = success);
        TestSupport.waitFor(() -> done[0]);
        // Once the country lookup succeeds, a city and a non-zero latitude are stored, and an
        // unforced fetch succeeds.
        assertTrue(WeatherApi.INSTANCE.initUserData(app));
        assertFalse(prefs().getString("city", "").isEmpty());
        assertTrue(prefs().getFloat("latitude", 0) != 0);
        assertTrue(fetch(false) instanceof WeatherApi.WeatherResult.Success);
    }

    @Test
    public void afterHomeLoadsWeatherScreenShowsIpCityWithLocationOff() throws Exception {
        AppSettings.get().setAppFirstLaunch(false);
        // Starting Launcher with first launch off must store IP data under "ip_data" in the
        // GameZop preferences, and the test waits for it.
        Robolectric.buildActivity(Launcher.class).setup();
        SharedPreferences gameZop = app.getSharedPreferences("GameZop", Context.MODE_PRIVATE);
        TestSupport.waitFor(() -> gameZop.getString("ip_data", null) != null);
        String city = new JSONObject(gameZop.getString("ip_data", null)).getJSONObject("city").getJSONObject("names").getString("en");
        WeatherXActivity screen = Robolectric.buildActivity(WeatherXActivity.class).setup().get();
        TextView name = screen.findViewById(R.id.tv_city_name);
        // The check uses startsWith because the screen shows the city followed by its country
        // code, as in "Paris, FR" above.
        TestSupport.waitFor(() -> name.getText().toString().startsWith(city));
        assertTrue(((TextView) screen.findViewById(R.id.tv_now_temp)).getText().toString().endsWith("°C"));
    }

    @Test
    public void offlineFetchAnswersFromCacheOfAnyAge() throws Exception {
        storeParis();
        // 5 × 60 × 60 = 18000 seconds makes the entry five hours old, well past the hour the
        // default cache read allows.
        long dt = System.currentTimeMillis() / 1000 - 5 * 60 * 60;
        prefs().edit().putString("weather_cache", new JSONObject().put("dt", dt).put("name", "Cached").toString()).apply();
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, an unforced fetch must answer from that cache whatever its age.
        shadowOf(cm).setActiveNetworkInfo(null);
        shadowOf(cm).setDefaultNetworkActive(false);
        WeatherApi.WeatherResult result = fetch(false);
        assertEquals("Cached", ((WeatherApi.WeatherResult.Success) result).getData().getName());
    }
}
