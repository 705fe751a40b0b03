// Stand-in for the Google Mobile Ads SDK (ad service): loads report success on the main thread, a shown ad is dismissed at once, a banner is a plain view.
package com.google.android.gms.ads.rewarded;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenAd;

public class RewardedAd extends FullScreenAd {
    /** Set to make the ads loaded from then on fail to show, as an expired ad does. */
    public static boolean failToShow = false;
    private final boolean fails = failToShow;

    public static void load(Context context, String unitId, AdRequest request, RewardedAdLoadCallback callback) {
        new Handler(Looper.getMainLooper()).post(() -> callback.onAdLoaded(new RewardedAd()));
    }

    public void show(Activity activity, OnUserEarnedRewardListener listener) {
        if (fails) reportShowFailed();
        else showAndDismiss(activity, () -> listener.onUserEarnedReward(new RewardItem()));
    }
}
