/*
 * Collects notification counts per package and the Settings and Themes badges, and lets the single
 * registered callback redraw them. Every update posts bind to the main thread, so the callback
 * runs on the UI thread even when an update comes from another thread. A callback cleared before
 * the post runs is not called.
 */
package com.welrovan.smart.android;

import android.os.Handler;
import android.os.Looper;

import com.welrovan.smart.android.utils.NotificationData;
import com.welrovan.smart.android.utils.NotificationDataProvider;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Keeps each package's notification count and the settings badge, and tells the home screen when
 * they change.
 */
public class LauncherModel {
    public interface Callbacks {
        void bindBadges(LauncherModel model);
    }

    /**
     * Guarded by this object's lock; a package with no entry reads as count 0.
     */
    private final Map<String, Integer> counts = new HashMap<>();
    private final NotificationDataProvider notificationDataProvider = new NotificationDataProvider(this);
    private final Handler main = new Handler(Looper.getMainLooper());
    private boolean settingBadge;
    private int themesBadge;
    private Callbacks callbacks;

    public void setCallbacks(Callbacks callbacks) {
        this.callbacks = callbacks;
    }

    public NotificationDataProvider getNotificationDataProvider() {
        return notificationDataProvider;
    }

    public synchronized int getCount(String packageName) {
        Integer count = counts.get(packageName);
        return count == null ? 0 : count;
    }

    public boolean hasSettingBadge() {
        return settingBadge;
    }

    public int getThemesBadge() {
        return themesBadge;
    }

    public void updateNotification(NotificationData data) {
        synchronized (this) {
            // A later count for a package replaces the earlier one rather than adding to it.
            counts.put(data.getPackageName(), data.getNumber());
        }
        bind();
    }

    public void updateNotifications(List<NotificationData> list) {
        synchronized (this) {
            for (NotificationData data : list) counts.put(data.getPackageName(), data.getNumber());
        }
        bind();
    }

    public void updateSettingBadge(boolean show) {
        settingBadge = show;
        bind();
    }

    public void updateThemesBadge(int count) {
        themesBadge = count;
        bind();
    }

    /**
     * Each update posts its own bind, so several quick updates cause several rebinds, each reading
     * the latest values.
     */
    private void bind() {
        main.post(() -> {
            if (callbacks != null) callbacks.bindBadges(this);
        });
    }
}
