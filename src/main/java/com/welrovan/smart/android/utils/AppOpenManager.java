/*
 * Keeps at most one interstitial ad loaded and shows it on request. The constructor starts the
 * first load. showOpenAd takes the held ad and reports through the listener whether one went on
 * screen; after the ad is dismissed, or when none was ready, it starts the next load. The loading
 * flag and openAd together stop a second request while one is pending or an ad is still held.
 * hideAd drops the listener so the coming dismissal no longer reaches it.
 */
package com.welrovan.smart.android.utils;

import android.app.Activity;

import androidx.annotation.NonNull;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.welrovan.smart.android.LauncherApplication;

/**
 * The full-screen ad shown while the theme store opens. One ad is kept loaded; showing it uses it
 * up and loads the next.
 */
public class AppOpenManager {
    public interface OnAdDismissListener {
        void onAdDismissed();

        void adShowed(boolean loaded);

        Activity getActivity();
    }

    private final LauncherApplication application;
    private InterstitialAd openAd;
    private boolean loading;
    private OnAdDismissListener listener;

    public AppOpenManager(LauncherApplication application) {
        this.application = application;
        load();
    }

    private void load() {
        // No new request while one is in flight, while an ad is still held, or when ads are turned
        // off.
        if (loading || openAd != null || !LauncherApplication.SHOW_ADMOB()) return;
        loading = true;
        InterstitialAd.load(application, "YOUR_ADMOB_APP_OPEN_AD_UNIT_ID", new AdRequest.Builder().build(), new InterstitialAdLoadCallback() {
            @Override
            public void onAdLoaded(@NonNull InterstitialAd ad) {
                // The flag is cleared in both callbacks, so a later load can run after either
                // outcome.
                loading = false;
                openAd = ad;
            }

            @Override
            public void onAdFailedToLoad(@NonNull LoadAdError error) {
                loading = false;
            }
        });
    }

    /**
     * Reports through adShowed whether an ad went on screen; onAdDismissed follows when it closes.
     */
    public void showOpenAd(OnAdDismissListener onAdDismissListener) {
        Activity activity = onAdDismissListener.getActivity();
        // With no ad, or no live activity to show it in, the caller is told at once and a load
        // starts for next time.
        if (openAd == null || activity == null || activity.isFinishing()) {
            onAdDismissListener.adShowed(false);
            load();
            return;
        }
        listener = onAdDismissListener;
        // The held ad is taken out before it shows, so it is used only once, and the null openAd
        // lets the load after dismissal fetch a replacement.
        InterstitialAd ad = openAd;
        openAd = null;
        ad.setFullScreenContentCallback(new FullScreenContentCallback() {
            @Override
            public void onAdDismissedFullScreenContent() {
                // listener may already be null after hideAd, in which case nobody is told.
                if (listener != null) listener.onAdDismissed();
                listener = null;
                load();
            }
        });
        // adShowed runs before show, so the caller hears of the ad before it covers the screen.
        onAdDismissListener.adShowed(true);
        ad.show(activity);
    }

    public void hideAd() {
        // The ad stays on screen; only the coming dismissal callback is silenced.
        listener = null;
    }
}
