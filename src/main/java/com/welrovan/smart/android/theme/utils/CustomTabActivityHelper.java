package com.welrovan.smart.android.theme.utils;

import android.app.Activity;

import androidx.browser.customtabs.CustomTabsClient;
import androidx.browser.customtabs.CustomTabsIntent;

public class CustomTabActivityHelper {
    /**
     * True for a web address when a browser that serves custom tabs is installed.
     */
    public static boolean canChromeTabOpen(Activity activity, CustomTabsIntent intent, String url) {
        if (url == null || !(url.startsWith("http://") || url.startsWith("https://"))) return false;
        return CustomTabsClient.getPackageName(activity, null) != null;
    }
}
