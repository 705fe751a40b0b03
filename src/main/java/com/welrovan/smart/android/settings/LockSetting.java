/*
 * A singleton over the "lock" preferences, built by init from the application context; get is null
 * before init. Building it copies the stored notification background into
 * INotificationController.backgroundColor. setNotificationBackgroundColor updates both, so that
 * static stays in step with the preference.
 */
package com.welrovan.smart.android.settings;

import android.content.Context;
import android.content.SharedPreferences;

import com.welrovan.smart.android.screenlock.locker.INotificationController;
import com.welrovan.smart.android.utils.PermisssionUtils;

/**
 * Lock-screen settings kept in the "lock" preferences.
 */
public class LockSetting {
    private static LockSetting instance;
    private final SharedPreferences prefs;

    private LockSetting(Context context) {
        prefs = context.getSharedPreferences("lock", Context.MODE_PRIVATE);
        INotificationController.backgroundColor = prefs.getInt("notification_background", INotificationController.backgroundColor);
    }

    public static void init(Context context) {
        if (instance == null) instance = new LockSetting(context.getApplicationContext());
    }

    public static LockSetting get() {
        return instance;
    }

    /**
     * The lock screen shows only when it is enabled and the app may draw over other apps.
     */
    public static boolean canLock(Context context) {
        // Calls init itself, so canLock works before any other setup, for example from the
        // screen-off receiver.
        init(context);
        return get().isLockScreenEnable() && PermisssionUtils.canDraw(context);
    }

    public boolean isLockScreenEnable() {
        // The lock screen is off until enabled.
        return prefs.getBoolean("lock_enable", false);
    }

    public void setLockScreenEnable(boolean enable) {
        prefs.edit().putBoolean("lock_enable", enable).apply();
    }

    public void setNotificationBackgroundColor(int color) {
        INotificationController.backgroundColor = color;
        prefs.edit().putInt("notification_background", color).apply();
    }
}
