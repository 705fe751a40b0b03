/*
 * Callbacks for one posted notification, one removed notification key, and a full replacement
 * list.
 */
package com.welrovan.smart.android.utils;

import java.util.List;

public interface NotificationsChangedListener {
    void onNotificationPosted(String pkg, NotificationData notificationData, boolean append);

    void onNotificationRemoved(String pkg, String key);

    void onNotificationFullRefresh(List<NotificationData> notificationData);
}
