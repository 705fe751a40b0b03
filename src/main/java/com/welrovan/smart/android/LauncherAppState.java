/*
 * Holds one lazily created LauncherAppState, whose LauncherModel lasts as long as the process,
 * plus a static application context set at startup. getInstance is synchronized, so concurrent
 * first calls still create a single instance.
 */
package com.welrovan.smart.android;

import android.content.Context;

/**
 * Process-wide state: the application context and the model of the home screen.
 */
public class LauncherAppState {
    private static Context sContext;
    private static LauncherAppState instance;
    private final LauncherModel model = new LauncherModel();

    public static void setApplicationContext(Context context) {
        // The application context is stored, so this static field keeps no activity alive.
        sContext = context.getApplicationContext();
    }

    public static synchronized LauncherAppState getInstance() {
        if (instance == null) instance = new LauncherAppState();
        return instance;
    }

    public static String getSharedPreferencesKey() {
        return "com.welrovan.smart.android.prefs";
    }

    public Context getContext() {
        return sContext;
    }

    public LauncherModel getModel() {
        return model;
    }

    public void onTerminate() {
        model.setCallbacks(null);
    }
}
