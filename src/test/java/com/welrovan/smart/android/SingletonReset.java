/*
 * Puts static state of the app and of WorkManager back to fixed values when Robolectric sets up a
 * test's application, so nothing an earlier test left there carries over. Each entry names a class
 * and a dotted field path, and reset handles each entry on its own, so one that cannot be resolved
 * is skipped without stopping the rest.
 */
package com.welrovan.smart.android;

import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin;

import java.lang.reflect.Field;

/**
 * The app's singletons outlive a test (each test gets a new application); this drops them before
 * the next test starts, WorkManager's among them.
 */
public class SingletonReset implements TestEnvironmentLifecyclePlugin {
    @Override
    public void onSetupApplicationState() {
        reset("androidx.work.impl.WorkManagerImpl", "sDelegatedInstance", null);
        reset("androidx.work.impl.WorkManagerImpl", "sDefaultInstance", null);
        reset("com.welrovan.smart.android.LauncherApplication", "consentGranted", false);
        reset("com.welrovan.smart.android.LauncherApplication", "isProInstalled", false);
        reset("com.welrovan.smart.android.settings.AppSettings", "instance", null);
        reset("com.welrovan.smart.android.settings.LockSetting", "instance", null);
        reset("com.welrovan.smart.android.LauncherAppState", "instance", null);
        reset("com.welrovan.smart.android.theme.api.db.ThemesDatabase", "instance", null);
        reset("com.welrovan.smart.android.screenlock.locker.ScreenLock", "instance", null);
        reset("com.welrovan.smart.android.screenlock.locker.INotificationController", "backgroundColor", 0xFF303F9F);
        reset("com.welrovan.smart.android.theme.api.RequestServiceImpl", "time", 0L);
        reset("com.welrovan.smart.android.weather.common.WeatherApi", "loadedApi", false);
        reset("com.welrovan.smart.android.weather.common.WeatherApi", "loadingWeatherApi", false);
        reset("com.welrovan.smart.android.weather.common.WeatherApi", "lastApiCall", 0L);
        // A dotted path keeps the static itself: the static instance is read and only its packagen
        // field is nulled; if instance is already null, asking for its class throws and the entry
        // is skipped.
        reset("com.welrovan.smart.android.diy.ThemeHelper", "instance.packagen", null);
        reset("com.welrovan.smart.android.theme.utils.ThemeUtils", "_instance.localJSONTemp", null);
    }

    /**
     * Reads the first name as a static field (null target), reads each later name on the runtime
     * class of the object just read, and writes the value to the last one. getDeclaredField sees
     * only fields declared on that exact class, and any throwable leaves the field as it was.
     */
    private static void reset(String className, String path, Object value) {
        try {
            Object target = null;
            Class<?> type = Class.forName(className);
            String[] names = path.split("\\.");
            for (int i = 0; i < names.length; i++) {
                Field field = type.getDeclaredField(names[i]);
                field.setAccessible(true);
                if (i == names.length - 1) {
                    field.set(target, value);
                } else {
                    target = field.get(target);
                    type = target.getClass();
                }
            }
        } catch (Throwable ignored) {
        }
    }
}
