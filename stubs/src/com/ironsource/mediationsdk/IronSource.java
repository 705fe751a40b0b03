// Stand-in for the IronSource SDK (ad service): a rewarded video is always available; showing it opens, rewards and closes at once.
package com.ironsource.mediationsdk;

import android.app.Activity;

import com.ironsource.mediationsdk.adunit.adapter.utility.AdInfo;
import com.ironsource.mediationsdk.model.Placement;
import com.ironsource.mediationsdk.sdk.LevelPlayRewardedVideoListener;

public class IronSource {
    public enum AD_UNIT {REWARDED_VIDEO}

    private static LevelPlayRewardedVideoListener listener;
    private static boolean initialized;

    public static void init(Activity activity, String appKey, AD_UNIT... units) {
        initialized = true;
    }

    public static void onResume(Activity activity) {
    }

    public static void onPause(Activity activity) {
    }

    /**
     * Reports a video available as soon as init runs, and still after a show, where the real SDK
     * needs a loaded video first.
     */
    public static boolean isRewardedVideoAvailable() {
        return initialized;
    }

    public static void loadRewardedVideo() {
    }

    public static void setLevelPlayRewardedVideoListener(LevelPlayRewardedVideoListener l) {
        listener = l;
    }

    public static void showRewardedVideo(String placementName) {
        if (listener == null) return;
        AdInfo info = new AdInfo();
        listener.onAdOpened(info);
        listener.onAdRewarded(new Placement(), info);
        listener.onAdClosed(info);
    }
}
