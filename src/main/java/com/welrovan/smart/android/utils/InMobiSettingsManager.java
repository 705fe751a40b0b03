/*
 * Keeps one InMobi interstitial for the settings screen, loading it ahead of time and showing it
 * when allowed. init and show trigger loadAd when there is no ad, it has not loaded, or its load
 * is older than ten minutes (600000 ms). The listener records success in isInMobiLoaded and
 * lastLoadTime. show also enforces a 30 second gap since SettingsActivity.lastInterstitialTime and
 * updates that shared timestamp after showing. After a dismissal the same interstitial is reloaded
 * on the main thread. Nothing happens unless LauncherApplication.LAUNCHER_SHOW_INMOBI() returns
 * true.
 */
package com.welrovan.smart.android.utils;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;

import com.inmobi.ads.AdMetaInfo;
import com.inmobi.ads.InMobiAdRequestStatus;
import com.inmobi.ads.InMobiInterstitial;
import com.inmobi.ads.listeners.InterstitialAdEventListener;
import com.inmobi.sdk.InMobiSdk;
import com.welrovan.smart.android.BuildConfig;
import com.welrovan.smart.android.LauncherApplication;
import com.welrovan.smart.android.settings.ui.SettingsActivity;

public class InMobiSettingsManager {

    /**
     * The single instance, returned by instance() and read directly by the static
     * isInMobiLoaded().
     */
    static final InMobiSettingsManager _inmobi = new InMobiSettingsManager();
    private InMobiInterstitial inMobiInterstitial;
    private final Handler main = new Handler(Looper.getMainLooper());
    private boolean isInMobiLoaded = false;
    /**
     * Set only when a load succeeds; its starting value of 0 makes every age check treat the ad as
     * expired.
     */
    private long lastLoadTime = 0L;

    private InMobiSettingsManager() {
    }

    public void init(final Activity activity) {
        if (!LauncherApplication.LAUNCHER_SHOW_INMOBI()) return;
        if (inMobiInterstitial == null || !isInMobiLoaded || System.currentTimeMillis() - lastLoadTime >= 10 * 60 * 1000) {//10'
            loadAd(activity.getApplicationContext());
        }
    }

    /**
     * True only for an ad loaded within the last ten minutes while the SDK is initialized. It does
     * not check isReady().
     */
    public static boolean isInMobiLoaded() {
        return InMobiSdk.isSDKInitialized() && _inmobi.inMobiInterstitial != null && _inmobi.isInMobiLoaded
                && System.currentTimeMillis() - _inmobi.lastLoadTime <= 10 * 60 * 1000;//10'
    }

    private void runOnUiThread(Runnable r) {
        // Posts to the main looper, so listener work runs on the UI thread.
        main.post(r);
    }

    private void loadAd(final Context applicationContext) {
        if (!LauncherApplication.LAUNCHER_SHOW_INMOBI()) return;
        if (!InMobiSdk.isSDKInitialized()) return;
        // A new interstitial is built only when none exists or the last success is over ten
        // minutes old. Otherwise the existing one is simply loaded again.
        if (inMobiInterstitial == null || System.currentTimeMillis() - lastLoadTime > 10 * 60 * 1000) {//10'
            inMobiInterstitial = new InMobiInterstitial(applicationContext, BuildConfig.PLACEMENT_ID_SETTING, new InterstitialAdEventListener() {
                @Override
                public void onAdLoadFailed(@NonNull InMobiInterstitial inMobiInterstitial, @NonNull InMobiAdRequestStatus status) {
                    super.onAdLoadFailed(inMobiInterstitial, status);
                    isInMobiLoaded = false;
                }

                @Override
                public void onAdLoadSucceeded(@NonNull InMobiInterstitial inMobiInterstitial, @NonNull AdMetaInfo info) {
                    super.onAdLoadSucceeded(inMobiInterstitial, info);
                    isInMobiLoaded = true;
                    lastLoadTime = System.currentTimeMillis();
                }

                @Override
                public void onAdDismissed(@NonNull InMobiInterstitial inMobiInterstitial) {
                    super.onAdDismissed(inMobiInterstitial);
                    runOnUiThread(() -> {
                        // Marks the ad as unloaded before requesting the next one, so show() calls
                        // loadAd until that load succeeds.
                        isInMobiLoaded = false;
                        inMobiInterstitial.load();
                    });
                }

                @Override
                public void onAdDisplayFailed(@NonNull InMobiInterstitial inMobiInterstitial) {
                    super.onAdDisplayFailed(inMobiInterstitial);
                }

            });
        }
        inMobiInterstitial.load();
    }

    public boolean show(Activity activity) {
        if (!LauncherApplication.LAUNCHER_SHOW_INMOBI()) {
            return false;
        }
        if (!InMobiSdk.isSDKInitialized()) {
            return false;
        }
        if (inMobiInterstitial == null || !isInMobiLoaded || System.currentTimeMillis() - lastLoadTime > 10 * 60 * 1000) {//10'
            loadAd(activity.getApplicationContext());
            return false;
        } else if (System.currentTimeMillis() - SettingsActivity.lastInterstitialTime > 30 * 1000 && isInMobiLoaded) {
            if (inMobiInterstitial != null && inMobiInterstitial.isReady()) {
                inMobiInterstitial.show();
                SettingsActivity.lastInterstitialTime = System.currentTimeMillis();
                return true;
            } else {
                return false;
            }
        } else {
            return false;
        }
    }

    public static InMobiSettingsManager instance() {
        return _inmobi;
    }

}
