/*
 * Runs the catalog load on a network thread. It fetches the catalog JSON when there is no cache or
 * the last fetch is over an hour old, parses it, and answers on the main thread. Each parsed theme
 * keeps the launch count and last-open time already stored for its package, and categories are
 * rebuilt from package names. Only a server copy is written back to the cache and the database.
 * Any failure, including a parse error in the cached copy, ends in onError with the installed
 * themes. The second loadThemes reduces the result to a yes/no answer.
 */
package com.welrovan.smart.android.theme.api;

import android.content.Context;

import com.welrovan.smart.android.theme.api.db.ThemeEntity;
import com.welrovan.smart.android.theme.api.db.ThemesDatabase;
import com.welrovan.smart.android.theme.utils.AppModel;
import com.welrovan.smart.android.theme.utils.CatItem;
import com.welrovan.smart.android.theme.utils.LocalThemeManager;
import com.welrovan.smart.android.theme.utils.ThemeUtils;
import com.welrovan.smart.android.weather.common.WeatherApi;
import com.welrovan.smart.android.weather.util.APIService;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Syncs the theme catalog (the launcher's AppModel, the categories and the themes) from the
 * server, caches it with ThemeUtils.writeResponse and stores the themes in ThemesDatabase. Within
 * SYNC_INTERVAL of the last sync, or when the server can't be reached, the cached catalog is used.
 */
public class RequestServiceImpl {
    /**
     * One hour in milliseconds: 60 × 60 × 1000 = 3,600,000.
     */
    private static final long SYNC_INTERVAL = 60 * 60 * 1000L;
    private static final RequestServiceImpl instance = new RequestServiceImpl();
    /**
     * When the catalog was last fetched from the server; 0 forces the next load to fetch.
     */
    public static long time = 0;
    private final OkHttpClient client = new OkHttpClient();
    /**
     * Set by insertThemes during a server sync and read by the IOnResponseListener wrapper.
     */
    private int lastAdded;

    public static RequestServiceImpl get() {
        return instance;
    }

    public static boolean isNetworkAvailable(Context context) {
        return WeatherApi.INSTANCE.isNetworkAvailable(context);
    }

    public void loadThemes(Context context, RequestService.IThemeSyncListener listener) {
        // Only the application context is captured by the background task, so the calling activity
        // is not referenced by it.
        Context app = context.getApplicationContext();
        AppExecutors.INSTANCE.executeOnNetworkThread(() -> {
            String json = null;
            String error = "No themes";
            boolean fromServer = false;
            JSONObject cached = ThemeUtils.get().readResponse(app);
            // Fetches when no cache exists or it is over an hour old, and only when a network is
            // up. For example, a cache synced 30 minutes ago is used without a request.
            if ((cached == null || System.currentTimeMillis() - time > SYNC_INTERVAL) && isNetworkAvailable(app)) {
                // try-with-resources closes the response on every path, including a non-2xx reply.
                try (Response response = client.newCall(new Request.Builder().url(APIService.API + "/themes/catalog.json").build()).execute()) {
                    if (response.isSuccessful() && response.body() != null) {
                        json = response.body().string();
                        fromServer = true;
                    } else {
                        // For example, a 404 reply gives "Server error: 404", which is reported
                        // only if there is no cache to fall back on.
                        error = "Server error: " + response.code();
                    }
                } catch (Exception e) {
                    error = "Network error: " + e.getMessage();
                }
            }
            // A failed or skipped fetch falls back to the cache, and fromServer stays false.
            if (json == null && cached != null) json = cached.toString();
            try {
                // With neither source, the error text is thrown so the catch below reports it
                // through onError.
                if (json == null) throw new IllegalStateException(error);
                JSONObject root = new JSONObject(json);
                AppModel appModel = new AppModel(root.getJSONObject("app"));
                Map<String, ThemeEntity> themes = new HashMap<>();
                JSONArray items = root.getJSONArray("themes");
                for (int i = 0; i < items.length(); i++) {
                    // The second argument is the theme's 1-based index in the themes array.
                    ThemeEntity theme = ThemeEntity.fromJson(items.getJSONObject(i), i + 1, "");
                    // One database lookup per theme on this thread, so the user's counts survive a
                    // catalog refresh.
                    ThemeEntity stored = ThemesDatabase.getInstance(app).themesDao().getThemeByPackage(theme.getPackageName());
                    if (stored != null) {
                        theme.setLaunchCount(stored.getLaunchCount());
                        theme.setLastOpenTime(stored.getLastOpenTime());
                    }
                    // Keyed by package, so a package listed twice keeps its last entry.
                    themes.put(theme.getPackageName(), theme);
                }
                ArrayList<CatItem> cats = new ArrayList<>();
                JSONArray categories = root.getJSONArray("categories");
                for (int i = 0; i < categories.length(); i++) {
                    JSONObject category = categories.getJSONObject(i);
                    CatItem cat = new CatItem(category.getString("name"));
                    JSONArray packages = category.getJSONArray("themes");
                    for (int j = 0; j < packages.length(); j++) {
                        ThemeEntity theme = themes.get(packages.getString(j));
                        // Packages a category names but the themes array lacks are skipped, which
                        // can leave a category empty.
                        if (theme != null) cat.getThemes().add(theme);
                    }
                    cats.add(cat);
                }
                // The cache, the database and time change only for a fresh server copy; a cache
                // read changes none of them.
                if (fromServer) {
                    ThemeUtils.get().writeResponse(app, json);
                    lastAdded = ThemesDatabase.getInstance(app).themesDao().insertThemes(new ArrayList<>(themes.values()));
                    time = System.currentTimeMillis();
                }
                // A final copy, because the lambda cannot capture fromServer, which is reassigned
                // above.
                final boolean result = fromServer;
                AppExecutors.INSTANCE.executeOnMainThread(() -> listener.setResult(appModel, cats, result));
            } catch (Exception e) {
                // The installed list is read on this background thread before the post to the main
                // thread.
                List<ThemeEntity> installed = LocalThemeManager.getInstalledInBg(app);
                String message = e.getMessage();
                AppExecutors.INSTANCE.executeOnMainThread(() -> listener.onError(message, installed));
            }
        });
    }

    /**
     * Answers true when the sync stored themes that were not stored before.
     */
    public void loadThemes(Context context, RequestService.IOnResponseListener listener) {
        loadThemes(context, new RequestService.IThemeSyncListener() {
            @Override
            public void onError(String message, List<ThemeEntity> installedThemes) {
                listener.onLoadingFinish(false);
            }

            @Override
            public void setResult(AppModel appModel, ArrayList<CatItem> categories, boolean fromServer) {
                // True only when this sync came from the server and insertThemes returned a count
                // above zero.
                listener.onLoadingFinish(fromServer && lastAdded > 0);
            }
        });
    }

    /**
     * Themes sharing more tags with the given one first, then the better rated, then the more
     * downloaded.
     */
    public static Comparator<ThemeEntity> getRelatedComparator(ThemeEntity theme) {
        Comparator<ThemeEntity> sharedTags = Comparator.comparingInt(other -> {
            int shared = 0;
            for (String tag : other.getTags()) if (theme.getTags().contains(tag)) shared++;
            // Negated so that more shared tags sort first: 3 shared tags give -3, which comes
            // ahead of 1 shared tag at -1.
            return -shared;
        });
        // Ties on tags go to the higher rating, then to more downloads. For example, two themes
        // with 2 shared tags and ratings 4.5 and 4.0 put the 4.5 first.
        return sharedTags.thenComparing(Comparator.comparingDouble((ThemeEntity t) -> t.getRating()).reversed())
                .thenComparing(Comparator.comparingInt((ThemeEntity t) -> t.getDownloads()).reversed());
    }
}
