/*
 * Searches the city list shipped as a JSON asset. getCities parses the file with Gson on first use
 * and caches it in a static field. searchCity ranks name-prefix matches before substring matches
 * of name or country, and returns at most fifty.
 */
package com.welrovan.smart.android.weather.util;

import android.content.Context;

import com.google.gson.Gson;

import java.io.InputStreamReader;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * Searches the city list shipped in assets/cities.json.
 */
public class LocationDbHelper {
    private static final int MAX_RESULTS = 50;
    /**
     * Null until the first successful load, then kept for the life of the process. getCities is
     * synchronized so two threads cannot load the file at the same time.
     */
    private static List<DatabaseUtils.City> cities;

    private static synchronized List<DatabaseUtils.City> getCities(Context context) {
        if (cities == null) {
            try (Reader reader = new InputStreamReader(context.getAssets().open("cities.json"), "UTF-8")) {
                cities = Arrays.asList(new Gson().fromJson(reader, DatabaseUtils.City[].class));
            } catch (Exception e) {
                // On a read or parse failure an empty list is returned and cities stays null, so
                // the next search tries to load the file again.
                return new ArrayList<>();
            }
        }
        return cities;
    }

    /**
     * Cities whose name starts with the query first, then those whose name or country code holds it.
     */
    public static ArrayList<DatabaseUtils.City> searchCity(Context context, String query) {
        // Lowercases with the root locale so matching does not depend on the device language. The
        // query must not be null.
        String q = query.trim().toLowerCase(Locale.ROOT);
        ArrayList<DatabaseUtils.City> starts = new ArrayList<>();
        ArrayList<DatabaseUtils.City> contains = new ArrayList<>();
        if (q.isEmpty()) return starts;
        for (DatabaseUtils.City city : getCities(context)) {
            String name = city.getName().toLowerCase(Locale.ROOT);
            // Each city goes into one list only: for "ber", "Berlin" goes to starts and
            // "Oberhausen" goes to contains.
            if (name.startsWith(q)) starts.add(city);
            else if (name.contains(q) || city.getCountry().toLowerCase(Locale.ROOT).contains(q)) contains.add(city);
        }
        starts.addAll(contains);
        // Copies the result out of the subList view. With 70 matches the first 50 are kept; with 3
        // matches all 3 are kept.
        return new ArrayList<>(starts.subList(0, Math.min(MAX_RESULTS, starts.size())));
    }
}
