package com.welrovan.smart.android.weather.util;

import android.content.Context;

import com.welrovan.smart.android.theme.api.AppExecutors;

import org.json.JSONObject;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * The config and games data of the app's server, kept in the "GameZop" preferences.
 */
public class GameZopUtils {

    /**
     * The weather API key as the config server gives it; null when there is none.
     */
    public static String parseApiKey(Context context, String value) {
        if (value == null || value.trim().isEmpty()) return null;
        return value.trim();
    }

    /**
     * Loads the games list: whether games are shown ("enable") and the game page ("game_url").
     */
    public static void loadJSON(Context context) {
        Context app = context.getApplicationContext();
        AppExecutors.INSTANCE.executeOnNetworkThread(() -> {
            Request request = new Request.Builder().url(APIService.API + "/games.json").build();
            try (Response response = new OkHttpClient().newCall(request).execute()) {
                if (!response.isSuccessful() || response.body() == null) return;
                JSONObject games = new JSONObject(response.body().string());
                app.getSharedPreferences("GameZop", Context.MODE_PRIVATE).edit()
                        .putBoolean("enable", games.optBoolean("enable", true))
                        .putString("game_url", games.optString("url", ""))
                        .apply();
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
    }
}
