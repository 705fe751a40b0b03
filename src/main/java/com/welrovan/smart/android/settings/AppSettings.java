/*
 * Wraps the "app" preferences in a singleton that initInstance builds from the application
 * context; get returns null until then. Each getter reads with its default, and each setter writes
 * with apply, so the value is in memory at once and reaches disk later. The icon pack setting
 * defaults to this app's own package, and changing it records the time of the change.
 */
package com.welrovan.smart.android.settings;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashSet;
import java.util.Set;

/**
 * App-wide settings kept in the "app" preferences. initInstance must run before get().
 */
public class AppSettings {
    private static AppSettings instance;
    private final SharedPreferences prefs;
    private final String ownPackage;

    private AppSettings(Context context) {
        prefs = context.getSharedPreferences("app", Context.MODE_PRIVATE);
        ownPackage = context.getPackageName();
    }

    public static AppSettings initInstance(Context context) {
        // Only the first call builds the instance; later calls return it whatever context they
        // pass.
        if (instance == null) instance = new AppSettings(context.getApplicationContext());
        return instance;
    }

    public static AppSettings get() {
        return instance;
    }

    public boolean getCrash() {
        return prefs.getBoolean("pref_key__crash", true);
    }

    public void setCrash(boolean value) {
        prefs.edit().putBoolean("pref_key__crash", value).apply();
    }

    public boolean getAnalytics() {
        return prefs.getBoolean("pref_key__analytics", true);
    }

    public void setAnalytics(boolean value) {
        prefs.edit().putBoolean("pref_key__analytics", value).apply();
    }

    /**
     * The package whose theme is applied; this app's own package is the default theme.
     */
    public String getIconPack() {
        return prefs.getString("pref_key__icon_pack", ownPackage);
    }

    /**
     * A change of package also records the time of the change.
     */
    public void setIconPack(String packageName) {
        SharedPreferences.Editor editor = prefs.edit().putString("pref_key__icon_pack", packageName);
        // Compared with the stored value before apply, so setting the same package again keeps the
        // old time; for example, switching from A to B records now, while B to B records nothing.
        if (!packageName.equals(getIconPack())) editor.putLong("pref_key__last_theme_change", System.currentTimeMillis());
        editor.apply();
    }

    public long getLastThemeChange() {
        // Zero means the theme has never been changed through setIconPack.
        return prefs.getLong("pref_key__last_theme_change", 0);
    }

    public boolean isAppFirstLaunch() {
        return prefs.getBoolean("pref_key__first_launch", true);
    }

    public void setAppFirstLaunch(boolean value) {
        prefs.edit().putBoolean("pref_key__first_launch", value).apply();
    }

    public boolean isDesktopWeatherInfo() {
        return prefs.getBoolean("pref_key__desktop_weather", true);
    }

    public void setDesktopWeatherInfo(boolean value) {
        prefs.edit().putBoolean("pref_key__desktop_weather", value).apply();
    }

    public Set<String> getHiddenApps() {
        // Returns a copy, because the set from getStringSet must not be modified; callers may
        // change the copy freely.
        return new HashSet<>(prefs.getStringSet("pref_key__hidden_apps", new HashSet<>()));
    }

    public void setHiddenApps(Set<String> packages) {
        // Stores a copy, so later changes to the caller's set do not alter what the editor holds.
        prefs.edit().putStringSet("pref_key__hidden_apps", new HashSet<>(packages)).apply();
    }
}
