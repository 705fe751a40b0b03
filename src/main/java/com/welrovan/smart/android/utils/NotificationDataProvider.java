/*
 * Keeps the latest NotificationData for each package in a map and forwards each change to the
 * LauncherModel. A post replaces a package's entry, and a removal drops one key or the whole
 * package. A full refresh writes every given entry and sends the values of the whole map to the
 * model.
 */
package com.welrovan.smart.android.utils;

import com.welrovan.smart.android.LauncherModel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class NotificationDataProvider implements NotificationsChangedListener  {
    
    private final LauncherModel model;
    private final Map<String, NotificationData> mNotificationsByPackage = new HashMap<>();
 
    public NotificationDataProvider(LauncherModel model) {
        this.model=model;
    }
    
    @Override
    public void onNotificationPosted(String pkg, NotificationData notificationData, boolean append) {
        // When append is false, keys already stored for the package are merged into the new data.
        // Example: with {k1} stored, posting {k2} stores {k1, k2}, while append true stores just
        // {k2}.
        if (mNotificationsByPackage.containsKey(pkg) && !append) {
            final NotificationData data = mNotificationsByPackage.get(pkg);
            if (data != null && !data.isEmpty()) {
                notificationData.addKeys(data.getKeys());
            }
        }
        mNotificationsByPackage.put(pkg, notificationData);
       
        if (model != null) {
            model.updateNotification(notificationData);
        }
    }

    @Override
    public void onNotificationRemoved(String pkg, String key) {
        // An empty key clears the whole package and sends an empty NotificationData, so the model
        // sees zero keys.
        if (key.isEmpty()) {
            if (mNotificationsByPackage.containsKey(pkg)) {
                mNotificationsByPackage.remove(pkg);
            }
            if (model != null) {
                model.updateNotification(new NotificationData(pkg));
            }
            return;
        }

        if (mNotificationsByPackage.containsKey(pkg)) {
            final NotificationData data = mNotificationsByPackage.get(pkg);
            if (data == null || data.isEmpty()) {
                mNotificationsByPackage.remove(pkg);
                model.updateNotification(new NotificationData(pkg));
            } else {
                data.removeKey(key);
                // Once the last key is removed the entry leaves the map, but the now empty data is
                // still sent to the model.
                if (data.isEmpty()) {
                    mNotificationsByPackage.remove(pkg);
                } else {
                    mNotificationsByPackage.put(pkg, data);
                }
                model.updateNotification(data);
            }
        } else {
            if (model != null) {
                model.updateNotification(new NotificationData(pkg));
            }
        }
    }

    @Override
    public void onNotificationFullRefresh(List<NotificationData> notificationData) {
        // Entries for packages missing from the list stay in the map, so the update sent to the
        // model includes them too.
        for (NotificationData data : notificationData) {
            mNotificationsByPackage.put(data.getPackageName(), data);
        }
        
        if (model != null) {
            model.updateNotifications(new ArrayList<>(mNotificationsByPackage.values()));
        }
    }
}
