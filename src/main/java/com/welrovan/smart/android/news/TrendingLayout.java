/*
 * Heads the news page with a trending title and a games entry. create stores the activity and
 * draws at once. Then, if the "GameZop" preferences lack "ip_data" or "game_url", it asks
 * TrendsApiFactory for the IP data, has GameZopUtils load its JSON, and draws again. update takes
 * the city's English name from the stored IP JSON for the title. It shows the games view only when
 * the caller asks for it and the "enable" flag, true by default, allows it.
 */
package com.welrovan.smart.android.news;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welrovan.smart.android.news.trends.TrendsApiFactory;
import com.welrovan.smart.android.weather.util.GameZopUtils;

import org.json.JSONObject;

/**
 * The head of the news page: "Trending in" the visitor's city (from the stored IP data), the
 * settings button, and the games line while games are offered.
 */
public class TrendingLayout extends LinearLayout {
    private Activity activity;

    public TrendingLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        inflate(context, R.layout.layout_trending, this);
    }

    /**
     * Without the visitor's IP data or the games page, fetches them, then names the place.
     */
    public void create(Activity activity, boolean showGames) {
        this.activity = activity;
        // Draws once with whatever is stored now, so the title shows before any fetch ends.
        update(showGames);
        SharedPreferences prefs = activity.getSharedPreferences("GameZop", Context.MODE_PRIVATE);
        if (prefs.getString("ip_data", null) == null || prefs.getString("game_url", null) == null) {
            TrendsApiFactory.INSTANCE.loadCountry(activity.getApplicationContext(), result -> {
                GameZopUtils.loadJSON(activity.getApplicationContext());
                // Runs on the main thread whatever the result; after a failure the title keeps the
                // generic text.
                update(showGames);
            });
        }
    }

    public void update(boolean showGames) {
        // Before create has set the activity there is nothing to read, so update does nothing.
        if (activity == null) return;
        String place = "";
        try {
            String ipData = activity.getSharedPreferences("GameZop", Context.MODE_PRIVATE).getString("ip_data", null);
            // A missing key or bad JSON lands in the ignored catch and leaves place empty; for
            // example, ip_data with no "city" object gives the plain trending title.
            if (ipData != null) place = new JSONObject(ipData).getJSONObject("city").getJSONObject("names").getString("en");
        } catch (Exception ignored) {
        }
        ((TextView) findViewById(R.id.trending_title)).setText(place.isEmpty()
                ? getResources().getString(R.string.trending_title)
                : getResources().getString(R.string.trending_in, place));
        boolean games = showGames && activity.getSharedPreferences("GameZop", Context.MODE_PRIVATE).getBoolean("enable", true);
        findViewById(R.id.trending_games).setVisibility(games ? View.VISIBLE : View.GONE);
    }
}
