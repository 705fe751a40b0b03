// Stand-in for the InMobi SDK (ad service): init succeeds, loads report success on the main thread, a shown ad is dismissed at once, a banner is a plain view.
package com.inmobi.sdk;

import android.content.Context;

import org.json.JSONObject;

public class InMobiSdk {
    private static boolean initialized;

    public static boolean isSDKInitialized() {
        return initialized;
    }

    public static void init(Context context, String accountId, JSONObject consent, SdkInitializationListener listener) {
        initialized = true;
        listener.onInitializationComplete(null);
    }
}
