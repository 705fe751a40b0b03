/*
 * A notification listener that mirrors the status bar into two places. The first is the launcher
 * model's NotificationDataProvider, which gets every active notification on connect and single
 * posts and removals after that. The second is the ScreenLock singleton. The listener registers
 * itself there as service, so the lock screen can pull the current list through getItems and
 * cancel through onClearAll and onClear. Each notification becomes a NotificationData of package
 * and key for the provider. For the lock screen it becomes an NTBean with title, text, icon,
 * content intent, clearability and post time.
 */
package com.welrovan.smart.android.screenlock;

import android.app.Notification;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;

import com.welrovan.smart.android.LauncherAppState;
import com.welrovan.smart.android.R;
import com.welrovan.smart.android.screenlock.locker.INotificationController;
import com.welrovan.smart.android.screenlock.locker.ScreenLock;
import com.welrovan.smart.android.utils.NotificationData;
import com.welrovan.smart.android.utils.NotificationDataProvider;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Notification access: feeds posted and removed notifications to the home screen's counts (through
 * the model's NotificationDataProvider) and to the lock screen's list.
 */
public class NLService extends NotificationListenerService {
    /**
     * Static, so other code can ask through isServiceRunningConnected without a reference to the
     * service; set on connect and cleared on disconnect.
     */
    private static boolean connected;

    public static boolean isServiceRunningConnected() {
        return connected;
    }

    @Override
    public void onListenerConnected() {
        connected = true;
        // Registers this instance with the lock screen so ScreenLock.show can fill its list from
        // getItems.
        ScreenLock.get(this).service = this;
        List<NotificationData> all = new ArrayList<>();
        for (StatusBarNotification sbn : active()) all.add(new NotificationData(sbn.getPackageName(), sbn.getKey()));
        // Hands the provider every active notification in one call rather than one post each.
        provider().onNotificationFullRefresh(all);
    }

    @Override
    public void onListenerDisconnected() {
        connected = false;
        ScreenLock lock = ScreenLock.get(this);
        // Clears the lock screen's reference only if it still points at this instance, so a newer
        // service registered in the meantime is kept.
        if (lock.service == this) lock.service = null;
    }

    @Override
    public void onNotificationPosted(StatusBarNotification sbn) {
        // Registered again on each post, in case the lock screen's reference was cleared.
        ScreenLock.get(this).service = this;
        provider().onNotificationPosted(sbn.getPackageName(), new NotificationData(sbn.getPackageName(), sbn.getKey()), false);
        INotificationController controller = ScreenLock.get(this).getController();
        // The controller exists only while the lock screen is showing; the bean goes in a new
        // ArrayList because onItemsAdded takes a MutableList.
        if (controller != null) controller.onItemsAdded(new ArrayList<>(Collections.singletonList(bean(sbn))));
    }

    @Override
    public void onNotificationRemoved(StatusBarNotification sbn) {
        provider().onNotificationRemoved(sbn.getPackageName(), sbn.getKey());
        INotificationController controller = ScreenLock.get(this).getController();
        if (controller != null) controller.onRemoved(sbn.getId(), sbn.getKey(), sbn.getPackageName());
    }

    /**
     * The notifications showing now, as the lock screen lists them.
     */
    public List<INotificationController.Companion.NTBean> getItems() {
        List<INotificationController.Companion.NTBean> items = new ArrayList<>();
        for (StatusBarNotification sbn : active()) items.add(bean(sbn));
        return items;
    }

    public void onClearAll() {
        try {
            cancelAllNotifications();
        } catch (Exception ignored) {
        }
    }

    public void onClear(int id, String key, String packageName) {
        cancelNotification(key);
    }

    private StatusBarNotification[] active() {
        try {
            StatusBarNotification[] active = getActiveNotifications();
            // A null result or any exception gives an empty array, so callers can loop without
            // checks.
            return active == null ? new StatusBarNotification[0] : active;
        } catch (Exception e) {
            return new StatusBarNotification[0];
        }
    }

    private NotificationDataProvider provider() {
        return LauncherAppState.getInstance().getModel().getNotificationDataProvider();
    }

    private INotificationController.Companion.NTBean bean(StatusBarNotification sbn) {
        Notification n = sbn.getNotification();
        return new INotificationController.Companion.NTBean(sbn.getId(), sbn.getKey(), sbn.getPackageName(),
                n.extras.getCharSequence(Notification.EXTRA_TITLE), n.extras.getCharSequence(Notification.EXTRA_TEXT),
                icon(sbn), n.contentIntent, sbn.isClearable(), sbn.getPostTime());
    }

    /**
     * The notification's large icon, else the posting app's icon; null when neither is there.
     */
    private Bitmap icon(StatusBarNotification sbn) {
        Drawable drawable = null;
        // Notification.getLargeIcon exists from API 23 (M), so older systems go straight to the
        // app icon.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && sbn.getNotification().getLargeIcon() != null) {
            drawable = sbn.getNotification().getLargeIcon().loadDrawable(this);
        }
        try {
            if (drawable == null) drawable = getPackageManager().getApplicationIcon(sbn.getPackageName());
        } catch (PackageManager.NameNotFoundException e) {
            // A package that can't be found gives no icon; the adapter then shows its default
            // drawable.
            return null;
        }
        // Drawn into a square bitmap the size of an app icon whatever the source size, since
        // setBounds scales the drawable to fill it.
        int size = getResources().getDimensionPixelSize(R.dimen.app_icon_size);
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        drawable.setBounds(0, 0, size, size);
        drawable.draw(new Canvas(bitmap));
        return bitmap;
    }
}
