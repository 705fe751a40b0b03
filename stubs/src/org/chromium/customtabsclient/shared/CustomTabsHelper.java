// Stand-in for Chromium's custom-tabs sample helper (not served): hands on to androidx.browser.
package org.chromium.customtabsclient.shared;

import android.content.Context;

import androidx.browser.customtabs.CustomTabsClient;

public class CustomTabsHelper {
    public static String getPackageNameToUse(Context context) {
        return CustomTabsClient.getPackageName(context, null);
    }
}
