/*
 * Extends the theme collection screen with ad handling: rewarded videos that unlock premium
 * themes, a bottom banner, interstitials shown as the user returns from other screens, and a daily
 * recommended-theme dialog. Banners go through a fallback chain of AdMob, then InMobi, then
 * LevelPlay, then AppNext, where each failure listener calls the next loader. A rewarded request
 * shows a loaded AdMob ad or an IronSource video; otherwise it starts a load whose success calls
 * startWatch again. LevelPlay loads asked for before the SDK finishes initializing wait in
 * runnableMap until init succeeds. Static timestamps throttle AdMob requests across all instances
 * of this activity.
 */
package com.welrovan.smart.android.settings.ui;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import com.appnext.ads.interstitial.Interstitial;
import com.appnext.banners.BannerAdRequest;
import com.appnext.banners.BannerListener;
import com.appnext.banners.BannerSize;
import com.appnext.banners.BannerView;
import com.appnext.core.AppnextAdCreativeType;
import com.appnext.core.AppnextError;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;
import com.inmobi.ads.InMobiAdRequestStatus;
import com.inmobi.ads.InMobiBanner;
import com.inmobi.ads.listeners.BannerAdEventListener;
import com.inmobi.sdk.InMobiSdk;
import com.ironsource.mediationsdk.IronSource;
import com.ironsource.mediationsdk.adunit.adapter.utility.AdInfo;
import com.ironsource.mediationsdk.logger.IronSourceError;
import com.ironsource.mediationsdk.model.Placement;
import com.ironsource.mediationsdk.sdk.LevelPlayRewardedVideoListener;
import com.welrovan.smart.android.BuildConfig;
import com.welrovan.smart.android.LauncherApplication;
import com.welrovan.smart.android.R;
import com.welrovan.smart.android.Utilities;
import com.welrovan.smart.android.theme.SearchThemeActivity;
import com.welrovan.smart.android.theme.ThemesCollectionActivity;
import com.welrovan.smart.android.theme.api.AppExecutors;
import com.welrovan.smart.android.theme.api.RequestServiceImpl;
import com.welrovan.smart.android.theme.api.db.ThemeEntity;
import com.welrovan.smart.android.theme.utils.ThemeUtils;
import com.welrovan.smart.android.utils.AppOpenManager;
import com.welrovan.smart.android.utils.ConsentHelper;
import com.welrovan.smart.android.utils.InMobiSettingsManager;
import com.welrovan.smart.android.utils.PermisssionUtils;
import com.welrovan.smart.android.wizard.DialogUtils;
import com.welrovan.smart.android.wizard.WelcomeWizard;
import com.unity3d.mediation.LevelPlay;
import com.unity3d.mediation.LevelPlayAdError;
import com.unity3d.mediation.LevelPlayAdInfo;
import com.unity3d.mediation.LevelPlayAdSize;
import com.unity3d.mediation.LevelPlayConfiguration;
import com.unity3d.mediation.LevelPlayInitError;
import com.unity3d.mediation.LevelPlayInitListener;
import com.unity3d.mediation.LevelPlayInitRequest;
import com.unity3d.mediation.banner.LevelPlayBannerAdView;
import com.unity3d.mediation.banner.LevelPlayBannerAdViewListener;
import com.unity3d.mediation.interstitial.LevelPlayInterstitialAd;
import com.unity3d.mediation.interstitial.LevelPlayInterstitialAdListener;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

public class ThemesActivity extends ThemesCollectionActivity {

    protected static final String TAG = "TAG";
    static int bannerCounter;
    /**
     * Shared by every instance of this activity. A non-zero error time switches the throttle from
     * the 2-minute success spacing to a 5-minute backoff until the next successful load clears it.
     */
    private static long lastAdMobInterstitialAdTime, lastAdMobInterstitialAdTimeError;
    /**
     * Same success and error timestamps as the interstitial pair, but they throttle only AdMob
     * banner requests in loadBanner.
     */
    private static long lastAdMobBannerAdTime, lastAdMobBannerAdTimeError;
    private InterstitialAd mInterstitialAdMob;
    private InMobiBanner mBannerInMobi;
    private Interstitial interstitialAppNext;
    private BannerView mBannerAppNext;
    private AdView mBannerAdmob;

    private SharedPreferences mPreferences;

    /**
     * loadingRewarded blocks a second AdMob rewarded request while one is pending;
     * hasRewardVideoLoaded counts only together with a non-null mRewardedAd.
     */
    private boolean hasRewardVideoLoaded = false, loadingRewarded = false;

    private RewardedAd mRewardedAd;

    /**
     * Set whenever a rewarded ad opens, shows or rewards; maybeShowInterstitialAd skips
     * interstitials for 2 minutes after it.
     */
    private long lastRewardedShowTime = 0;

    /**
     * Holds the callback for the IronSource video now on screen; the IronSource listener reports
     * to it on close or show failure. It is null whenever no IronSource request is current.
     */
    private RewardAdCallback mISCallback;
    /**
     * Written by the AdMob reward listener and read on dismissal, so the callback learns whether
     * the reward was earned before the ad closed.
     */
    private boolean rewardEarned = false;
    private FrameLayout bannerParentLayout;
    /**
     * Makes the first fallback attempt load an AdMob rewarded ad even when an IronSource video is
     * ready.
     */
    private boolean isFirstTimeReward = true;
    /**
     * Starts at 1 and is pre-incremented in maybeShowInterstitialAd, so the 2nd, 5th, 8th… calls
     * reach the interstitial check.
     */
    private int count = 1;
    private boolean permissionRequested = false;
    /**
     * Starts at 1 and is raised by contentLoaded and lowered when an open ad really shows;
     * super.contentLoaded runs once it reaches 2.
     */
    private int counting = 1;
    private boolean openAdShowing = false;

    /**
     * Only ever set to true in this class, so once an AdMob interstitial is dismissed,
     * showInterstitials skips AdMob for the life of this activity.
     */
    private boolean isAdMobClosed = false;
    private LevelPlayInterstitialAd levelPlayInterstitialAd;
    private LevelPlayBannerAdView levelPlayBanner;


    @Override
    public boolean shouldShowWatchButton(ThemeEntity theme) {
        if (!LauncherApplication.LAUNCHER_SHOW_ADS())
            return false;
        return super.shouldShowWatchButton(theme);
    }

    @Override
    public Intent getSearchIntent() {
        return new Intent(this, SearchThemeActivity.class);
    }

    /**
     * Three outcomes: with ads off the callback gets true at once, which grants the theme for
     * free; with AdMob off it gets false; otherwise an AdMob rewarded load starts. If a load is
     * already pending, an ad is already loaded, or there is no network, nothing is requested and
     * the callback is not called from here.
     */
    protected void loadRewardVideo(RewardAdCallback cb) {
        if (!LauncherApplication.LAUNCHER_SHOW_ADS()) {
            cb.onComplete(true);
            return;
        }
        if (!LauncherApplication.SHOW_ADMOB()) {
            cb.onComplete(false);
            return;
        }
        if (!loadingRewarded && !isRewardVideoLoaded() && LauncherApplication.LAUNCHER_SHOW_ADS() &&
                RequestServiceImpl.isNetworkAvailable(getApplicationContext())) {
            loadingRewarded = true;
            RewardedAd.load(this, "YOUR_ADMOB_REWARDED_AD_UNIT_ID", new AdRequest.Builder().build(),
                    new RewardedAdLoadCallback() {
                        @Override
                        public void onAdFailedToLoad(@NonNull LoadAdError adError) {
                            // On failure the state is reset so that a later call can try again.
                            Log.d(TAG, adError.getCode() + "-" + adError.getMessage());
                            mRewardedAd = null;
                            hasRewardVideoLoaded = false;
                            loadingRewarded = false;
                            // Both the callback and the toast are posted to the UI thread.
                            runOnUiThread(() -> {
                                cb.onComplete(false);
                                Toast.makeText(ThemesActivity.this, "Ad not loaded yet", Toast.LENGTH_SHORT).show();
                            });
                        }

                        @Override
                        public void onAdLoaded(@NonNull RewardedAd rewardedAd) {
                            mRewardedAd = rewardedAd;
                            hasRewardVideoLoaded = true;
                            loadingRewarded = false;
                            // mRewardedAd is now set, so this re-entry takes the show branch of
                            // startWatch.
                            startWatch(cb);
                        }
                    });
        }
    }

    private boolean ironSourceRewarded = false;

    @Override
    protected void startWatch(RewardAdCallback cb) {

        // Clearing first keeps an IronSource close from a previous request from completing this
        // one.
        mISCallback = null;
        if (!LauncherApplication.SHOW_ADMOB()) {
            ironSourceRewarded = false;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && IronSource.isRewardedVideoAvailable()) {
                mISCallback = cb;
                IronSource.showRewardedVideo("PremiumTheme");
                // Recording the show time holds back interstitials for the next 2 minutes.
                lastRewardedShowTime = System.currentTimeMillis();
            } else {
                cb.onComplete(false);
                Toast.makeText(ThemesActivity.this, "Ad not loaded yet", Toast.LENGTH_SHORT).show();
            }
            return;
        }
        if (mRewardedAd != null) {
            mRewardedAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                @Override
                public void onAdDismissedFullScreenContent() {
                    super.onAdDismissedFullScreenContent();
                    Log.d(TAG, "onAdDismissedFullScreenContent");
                    // The reward result is reported on dismissal, not when it is earned, so the
                    // caller resumes only after the ad is gone.
                    cb.onComplete(rewardEarned);
                    hasRewardVideoLoaded = false;
                    mRewardedAd = null;


                }

                @Override
                public void onAdFailedToShowFullScreenContent(@NonNull AdError adError) {
                    super.onAdFailedToShowFullScreenContent(adError);
                    // A show failure reports false and drops the ad, so the next request loads a
                    // new one.
                    cb.onComplete(false);
                    hasRewardVideoLoaded = false;
                    mRewardedAd = null;
                    Log.d(TAG, "onAdFailedToShowFullScreenContent");
                }

                @Override
                public void onAdShowedFullScreenContent() {
                    super.onAdShowedFullScreenContent();
                    lastRewardedShowTime = System.currentTimeMillis();
                    Log.d(TAG, "onAdShowedFullScreenContent");
                }
            });

            // Reset before each show so that a reward from an earlier ad does not carry over.
            rewardEarned = false;
            mRewardedAd.show(this, rewardItem -> {
                hasRewardVideoLoaded = false;
                rewardEarned = true;
                Log.d(TAG, "The user earned the reward.");
            });
        } else {
            // No AdMob ad is ready here, so the loaded flag is cleared to match the null ad.
            hasRewardVideoLoaded = false;
            if (RequestServiceImpl.isNetworkAvailable(getApplicationContext())) {
                ironSourceRewarded = false;
                // On the first attempt a ready IronSource video is passed over and an AdMob load
                // starts; later attempts prefer the IronSource video.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && IronSource.isRewardedVideoAvailable() && !isFirstTimeReward) {
                    mISCallback = cb;
                    IronSource.showRewardedVideo("PremiumTheme");
                    lastRewardedShowTime = System.currentTimeMillis();
                    return;
                } else {
                    isFirstTimeReward = false;
                    // loadRewardVideo calls startWatch again when its ad loads. The IronSource
                    // load runs in parallel so that a video can be ready for the next attempt.
                    loadRewardVideo(cb);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
                        IronSource.loadRewardedVideo();
                }
            } else {
                // Without network the callback is not completed here.
                Toast.makeText(this, R.string.no_internet, Toast.LENGTH_SHORT).show();
            }

            Log.d(TAG, "The rewarded ad wasn't ready yet. loading =" + loadingRewarded);
        }
    }

    /**
     * Returns true when no error is recorded and more than 120000 ms have passed since the last
     * successful load, or, after an error, more than 300000 ms since that error. Example: loaded
     * at time T, asked at T+90 s gives false, at T+121 s gives true. Both stamps start at 0, so
     * the first call returns true.
     */
    static boolean shouldShowAdMobInterstitial() {
        if (lastAdMobInterstitialAdTimeError > 0) {
            return System.currentTimeMillis() - lastAdMobInterstitialAdTimeError > 300000L;// every 5 min
        }
        return System.currentTimeMillis() - lastAdMobInterstitialAdTime > 120000L;// every 2 min
    }

    /**
     * Clearing the error time puts shouldShowAdMobInterstitial back on the 2-minute rule.
     */
    static void setAdMobInterstitialLoaded() {
        lastAdMobInterstitialAdTimeError = 0;
        lastAdMobInterstitialAdTime = System.currentTimeMillis();
    }

    static void setAdMobInterstitialError() {
        lastAdMobInterstitialAdTimeError = System.currentTimeMillis();
    }

    /**
     * Same rule as shouldShowAdMobInterstitial, applied to the banner timestamps.
     */
    static boolean shouldShowAdMobBanner() {
        if (lastAdMobBannerAdTimeError > 0) {
            return System.currentTimeMillis() - lastAdMobBannerAdTimeError > 300000L;// every 5 min
        }
        return System.currentTimeMillis() - lastAdMobBannerAdTime > 120000L;// every 2 min
    }

    /**
     * Clearing the error time puts shouldShowAdMobBanner back on the 2-minute rule.
     */
    static void setAdMobBannerLoaded() {
        lastAdMobBannerAdTime = System.currentTimeMillis();
        lastAdMobBannerAdTimeError = 0;
    }

    static void setAdMobBannerError() {
        lastAdMobBannerAdTimeError = System.currentTimeMillis();
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        maybeShowInterstitialAd();

    }

    @Override
    protected void onDestroy() {
        destroyAd();
        Application application = getApplication();
        if (application instanceof LauncherApplication) {
            ((LauncherApplication) application).dismissOpenAd();
        }
        super.onDestroy();
    }

    /**
     * The dialog cannot be cancelled, so the user must pick: Continue sets permissionRequested
     * only when onWallpaperPermission returns true, and onResume then checks the grant; Not now
     * finishes the activity.
     */
    private void requestPermission() {
        if (!PermisssionUtils.shouldAskPermission()) return;

        new AlertDialog.Builder(this)
                .setTitle(R.string.permission_dialog_title_other)
                .setCancelable(false)
                .setMessage(R.string.permission_desc_storage)
                .setPositiveButton(R.string.btn_continue, (dialog, which) -> {
                    if (PermisssionUtils.onWallpaperPermission(ThemesActivity.this)) {
                        permissionRequested = true;
                    }
                })
                .setNegativeButton(R.string.btn_not_now, (dialog, which) -> finish())
                .create().show();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Handles the return from the permission request. If granted, it runs the deferred init
        // and IronSource resume. Otherwise it finishes. The flag is cleared first so this runs
        // once. Any other resume resumes IronSource.
        if (permissionRequested) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
                permissionRequested = false;
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                    init(null);
                    resumeIronSource();
                } else {
                    finish();
                }
            }
        } else {
            resumeIronSource();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU && PermisssionUtils.shouldAskPermission() &&
                ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

            requestPermission();
        } else {
            init(savedInstanceState);
        }
    }

    @Override
    protected void init(Bundle savedInstanceState) {
        super.init(savedInstanceState);
        mPreferences = getApplicationContext().getSharedPreferences("_theme", MODE_PRIVATE);
        WelcomeWizard.showNotification(this);
        bannerParentLayout = findViewById(R.id.ad_parent);
        ConsentHelper.initConsentForm(this, consent -> {
        });
    }


    @Override
    protected void onStart() {
        super.onStart();
        if (getIntent().hasExtra("from_theme")) return;

        if (LauncherApplication.SHOW_ADMOB()) {
            initSplashAd();
        }
    }


    /**
     * Asks the application to show its app-open ad. Only when the ad really shows does counting
     * drop, which makes contentLoaded wait for the dismissal.
     */
    private void initSplashAd() {
        if (bannerParentLayout != null && counting < 2) {
            Application app = getApplication();
            if (!(app instanceof LauncherApplication)) return;

            ((LauncherApplication) app).showOpenAd(new AppOpenManager.OnAdDismissListener() {

                @Override
                public void onAdDismissed() {
                    // Dismissal is the second signal contentLoaded waits for when an open ad was
                    // shown.
                    ThemesActivity.this.contentLoaded();
                }

                @Override
                public void adShowed(boolean loaded) {
                    openAdShowing = loaded;
                    if (loaded)
                        counting--;
                }

                @Override
                public Activity getActivity() {
                    return ThemesActivity.this;
                }
            });
        }
    }

    @Override
    protected void contentLoaded() {
        counting++;
        if (openAdShowing && counting < 2)
            return;

        super.contentLoaded();

        if (LauncherApplication.LAUNCHER_SHOW_ADS()) {
            initAds();
        }
    }

    private void initAds() {
        // The banner is loaded first because loadBanner starts the LevelPlay SDK and registers the
        // IronSource reward listener, which the interstitial loads depend on.
        loadBanner();
        loadInterstitials();
    }

    private void maybeShowInterstitialAd() {
        // Skip if a rewarded ad was shown within the last 2 min
        if (System.currentTimeMillis() - lastRewardedShowTime < 120000L) return;

        // Example: count goes 1 to 2 (skip), then 3 (check), 4, 5, then 6 (check). When no
        // interstitial can be shown, an AppNext reload is started for next time.
        if (++count % 3 == 0 && Utilities.isNetworkAvailable(this)) {
            if (!showInterstitials()) {
                loadAppNextInterstitials();
            }
        }
    }

    /**
     * Each call restarts the LevelPlay and IronSource initialization and the reward listener, then
     * begins the banner fallback chain. AdMob is used only when enabled and not throttled;
     * otherwise, or if building its view throws, the chain starts at InMobi.
     */
    private void loadBanner() {
        bannerParentLayout.removeAllViews();
        if (!LauncherApplication.LAUNCHER_SHOW_ADS()) return;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // Banner and interstitial are passed as legacy formats, so LevelPlay initializes them
            // together with the SDK.
            List<LevelPlay.AdFormat> legacyAdFormats = Arrays.asList(LevelPlay.AdFormat.BANNER,
                    LevelPlay.AdFormat.INTERSTITIAL);
            LevelPlay.init(this, new LevelPlayInitRequest.Builder("YOUR_IRONSOURCE_APP_KEY").
                    withLegacyAdFormats(legacyAdFormats).build(), new LevelPlayInitListener() {
                @Override
                public void onInitFailed(@NonNull LevelPlayInitError levelPlayInitError) {
                    // With init failed, queued loads stay in runnableMap, and later LevelPlay
                    // loads keep queueing instead of loading.
                    isIronSourceLoaded = false;
                }

                @Override
                public void onInitSuccess(@NonNull LevelPlayConfiguration levelPlayConfiguration) {
                    isIronSourceLoaded = true;
                    logE("IronSource", "Initialization completed");
                    // Run the ad loads that were queued while the SDK was initializing
                    AppExecutors.INSTANCE.executeOnMainThread(() -> {
                        if (!runnableMap.isEmpty()) {
                            for (Runnable r : runnableMap.values()) {
                                r.run();
                            }
                            // Cleared after running so each queued load runs once.
                            runnableMap.clear();
                        }
                    });
                }
            });
            // IronSource rewarded video is initialized separately from LevelPlay; startWatch
            // depends on it.
            IronSource.init(this, "YOUR_IRONSOURCE_APP_KEY", IronSource.AD_UNIT.REWARDED_VIDEO);
        }
        initRewardListener();
        bannerCounter++;
        if (LauncherApplication.SHOW_ADMOB() && shouldShowAdMobBanner()) {
            try {
                mBannerAdmob = new AdView(this);
                // 16 dp of top padding; at density 2.625 this is 42 px.
                int padding = dpToPx(16);

                AdSize adSize = getAdSize();
                mBannerAdmob.setAdSize(adSize);
                mBannerAdmob.setAdUnitId("YOUR_ADMOB_BANNER_AD_UNIT_ID");
                bannerParentLayout.setPadding(0, padding, 0, 0);

                bannerParentLayout.addView(mBannerAdmob, new FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER_HORIZONTAL));
                mBannerAdmob.setAdListener(new AdListener() {
                    @Override
                    public void onAdLoaded() {
                        super.onAdLoaded();
                        setAdMobBannerLoaded();
                    }

                    @Override
                    public void onAdFailedToLoad(LoadAdError loadAdError) {
                        super.onAdFailedToLoad(loadAdError);
                        setAdMobBannerError();

                        // On load failure the AdMob view is removed and destroyed before the chain
                        // moves on to InMobi.
                        runOnUiThread(() -> {
                            bannerParentLayout.removeAllViews();
                            if (mBannerAdmob != null) {
                                mBannerAdmob.destroy();
                            }
                            mBannerAdmob = null;
                            loadInMobiBanner();
                        });
                    }
                });
                mBannerAdmob.loadAd(new AdRequest.Builder().build());

                // The return keeps InMobi from loading alongside AdMob; only a thrown exception
                // falls through to it.
                return;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        loadInMobiBanner();
    }

    /**
     * When the InMobi SDK is not initialized, the chain skips straight to LevelPlay. On InMobi
     * load failure the view is destroyed and LevelPlay is tried.
     */
    private void loadInMobiBanner() {
        if (!InMobiSdk.isSDKInitialized()) {
            loadIronSourceBanner();
            return;
        }
        bannerParentLayout.removeAllViews();
        mBannerInMobi = new InMobiBanner(this, BuildConfig.PLACEMENT_ID_BANNER);
        mBannerInMobi.setListener(new BannerAdEventListener() {
            @Override
            public void onAdLoadFailed(@NonNull InMobiBanner inMobiBanner, @NonNull InMobiAdRequestStatus inMobiAdRequestStatus) {
                super.onAdLoadFailed(inMobiBanner, inMobiAdRequestStatus);
                runOnUiThread(() -> {
                    bannerParentLayout.removeAllViews();
                    if (mBannerInMobi != null) {
                        mBannerInMobi.destroy();
                    }
                    mBannerInMobi = null;
                    loadIronSourceBanner();
                });
            }

        });

        Display display = this.getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);

        // Scale a 320x50 banner to the screen width
        float density = outMetrics.widthPixels / 320.0F;
        // Example: a 1080 px wide screen gives factor 3.375, so the banner is 1080 x 168 px
        // (168.75 truncated).
        int width = (int) (320.0F * density);
        int height = (int) (density * 50.0F);
        mBannerInMobi.setBannerSize(width, height);
        FrameLayout.LayoutParams layoutParams =
                new FrameLayout.LayoutParams(width, height);
        bannerParentLayout.addView(mBannerInMobi, layoutParams);
        mBannerInMobi.load();
    }

    /**
     * Last step of the banner chain: an AppNext error only empties the container, and nothing else
     * is tried.
     */
    private void loadAppNextBanner() {
        bannerParentLayout.removeAllViews();
        if (!LauncherApplication.LAUNCHER_SHOW_ADS()) return;

        mBannerAppNext = new BannerView(this);
        mBannerAppNext.setPlacementId("YOUR_APPNEXT_BANNER_PLACEMENT_ID");
        mBannerAppNext.setBannerSize(BannerSize.BANNER);
        mBannerAppNext.setBannerListener(new BannerListener() {
            @Override
            public void onError(AppnextError appnextError) {
                super.onError(appnextError);
                bannerParentLayout.removeAllViews();
            }

            @Override
            public void onAdLoaded(String s, AppnextAdCreativeType appnextAdCreativeType) {
                super.onAdLoaded(s, appnextAdCreativeType);
            }
        });
        mBannerAppNext.loadAd(new BannerAdRequest());

        // Top padding set earlier by the AdMob path is reset here.
        bannerParentLayout.setPadding(0, 0, 0, 0);
        bannerParentLayout.setBackgroundColor(Color.TRANSPARENT);
        bannerParentLayout.addView(mBannerAppNext, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER_HORIZONTAL));

    }

    /**
     * AdMob is tried first when enabled and not throttled. The other networks are loaded only
     * after the AdMob interstitial is dismissed or fails to load, so they do not compete with a
     * pending AdMob ad. Otherwise it goes straight to loadOtherInterstitial.
     */
    private void loadInterstitials() {
        if (!LauncherApplication.LAUNCHER_SHOW_ADS()) return;

        if (LauncherApplication.SHOW_ADMOB() && shouldShowAdMobInterstitial()) {
            InterstitialAd.load(this, "YOUR_ADMOB_INTERSTITIAL_AD_UNIT_ID", new AdRequest.Builder().build(),
                    new InterstitialAdLoadCallback() {
                        @Override
                        public void onAdLoaded(@NonNull InterstitialAd interstitialAd) {
                            super.onAdLoaded(interstitialAd);
                            setAdMobInterstitialLoaded();
                            mInterstitialAdMob = interstitialAd;
                            mInterstitialAdMob.setFullScreenContentCallback(new FullScreenContentCallback() {
                                @Override
                                public void onAdDismissedFullScreenContent() {
                                    super.onAdDismissedFullScreenContent();
                                    isAdMobClosed = true;
                                    try {
                                        runOnUiThread(() -> {
                                            // A finishing activity skips the follow-up loads.
                                            if (isFinishing()) return;
                                            loadOtherInterstitial();
                                        });
                                        // Dropping the reference after dismissal stops
                                        // showInterstitials from offering the same AdMob ad again.
                                        mInterstitialAdMob = null;
                                    } catch (Exception ignored) {

                                    }
                                }
                            });
                        }

                        @Override
                        public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
                            super.onAdFailedToLoad(loadAdError);
                            setAdMobInterstitialError();

                            try {
                                runOnUiThread(() -> {
                                    if (isFinishing()) return;
                                    loadOtherInterstitial();
                                });
                            } catch (Exception ignored) {

                            }
                        }
                    });

            return;
        }
        loadOtherInterstitial();
    }

    /**
     * Prepares the fallback interstitials: InMobi through its settings manager, LevelPlay on API
     * 19+, and AppNext on API 21+. Each call creates a new AppNext instance.
     */
    private void loadOtherInterstitial() {
        if (!LauncherApplication.LAUNCHER_SHOW_ADS()) return;

        InMobiSettingsManager.instance().init(this);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            loadPlayInterstitial();
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            interstitialAppNext = new Interstitial(this, "YOUR_APPNEXT_INTERSTITIAL_PLACEMENT_ID");
            // Reloading on close keeps an AppNext ad ready for the next turn.
            interstitialAppNext.setOnAdClosedCallback(() -> interstitialAppNext.loadAd());

            // Set the ad orientation
            interstitialAppNext.setOrientation("portrait");
            interstitialAppNext.setBackButtonCanClose(true);
            // load ad
            interstitialAppNext.loadAd();
        }
    }

    /**
     * Only retries an AppNext instance that already exists and is not loaded; it does nothing
     * before loadOtherInterstitial has created one.
     */
    private void loadAppNextInterstitials() {
        if (!LauncherApplication.LAUNCHER_SHOW_ADS()) return;
        if (interstitialAppNext != null && !interstitialAppNext.isAdLoaded()) {
            interstitialAppNext.loadAd();
        }
    }

    /**
     * Tries AdMob, then InMobi, then LevelPlay, then AppNext, and returns true on the first one
     * shown. The 30-second gap uses a timestamp shared with SettingsActivity, which only the AdMob
     * and AppNext branches update here.
     */
    private boolean showInterstitials() {
        if (!LauncherApplication.LAUNCHER_SHOW_ADS()) return false;
        // Prevent accidental too much frequent Show
        if (System.currentTimeMillis() - SettingsActivity.lastInterstitialTime < 30000L) return false;


        if (!isAdMobClosed && mInterstitialAdMob != null) {
            mInterstitialAdMob.show(this);
            SettingsActivity.lastInterstitialTime = System.currentTimeMillis();
            return true;
        }

        if (InMobiSettingsManager.instance().show(this)) {
            // After an InMobi interstitial is shown, a LevelPlay load is requested.
            loadPlayInterstitial();
            return true;
        }

        if (showIronInterstitialAd()) {
            return true;
        }

        if (interstitialAppNext != null && interstitialAppNext.isAdLoaded()) {
            interstitialAppNext.showAd();
            SettingsActivity.lastInterstitialTime = System.currentTimeMillis();
            return true;
        }

        Log.i(TAG, "Unable to show interstitial ad content, InterstitialAd instance is null.");
        return false;
    }

    private boolean showIronInterstitialAd() {
        // Shows the LevelPlay interstitial only when one is loaded and ready; otherwise false lets
        // the next network try.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            if (levelPlayInterstitialAd != null && levelPlayInterstitialAd.isAdReady()) {
                levelPlayInterstitialAd.showAd(this);
                return true;
            }
        }
        return false;
    }

    private void destroyAd() {
        // Skipped when ads are off, since every loader returns early in that state and none of
        // these objects are created.
        if (!LauncherApplication.LAUNCHER_SHOW_ADS()) return;

        if (mBannerInMobi != null) {
            mBannerInMobi.destroy();
        }

        if (interstitialAppNext != null) {
            interstitialAppNext.destroy();
        }

        if (mBannerAdmob != null) {
            mBannerAdmob.destroy();
        }

        if (mBannerAppNext != null) {
            mBannerAppNext.destroy();
        }

        if (levelPlayBanner != null) {
            levelPlayBanner.destroy();
        }


    }


    private AdSize getAdSize() {
        // Determine the screen width (less decorations) to use for the ad width.
        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        float widthPixels = displayMetrics.widthPixels;
        float density = displayMetrics.density;

        int adWidth = (int) (widthPixels / density);

        // Adaptive anchored banner for the current orientation; the width is given in dp.
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, adWidth);
    }

    /**
     * Rounds rather than truncates, so 16 dp at density 2.625 (42.0) gives 42 px and at 1.5 gives
     * 24 px.
     */
    private int dpToPx(int dp) {
        float screenDensity = getResources().getDisplayMetrics().density;
        return Math.round(dp * screenDensity);
    }


    /**
     * Makes the status color update happen only on the first load completion.
     */
    boolean statusColorSet = false;

    @Override
    protected void onLoadCompleted(boolean success) {
        if (!statusColorSet) {
            updateStatusColor();
            statusColorSet = true;
        }
        if (getIntent().hasExtra("from_theme") || isDestroyed() || isFinishing()) {
            return;
        }
        long lastUpdated = mPreferences.getLong("time_theme_dialog", 0);
        if (lastUpdated == 0) {
            mPreferences.edit().putLong("time_theme_dialog", System.currentTimeMillis()).apply();
            return;
        }
        if (System.currentTimeMillis() - lastUpdated > 86400000 && Utilities.isNetworkAvailable(this)) {

            // The stored set is copied into a new list because the set returned by
            // SharedPreferences must not be changed.
            List<String> list = new ArrayList<>(mPreferences.getStringSet("packages_recommended", new TreeSet<>()));

            ThemeUtils.get().getRecommendTheme(getApplicationContext(), list, theme -> {
                if (!theme.isInstalled()) {
                    list.add(theme.getPackageName());
                    DialogUtils.showNewThemeDialog(ThemesActivity.this, theme, theme.getIcon(), theme.getPromo());
                    // Saving the grown list keeps this package from being recommended again.
                    mPreferences.edit().putLong("time_theme_dialog", System.currentTimeMillis())
                            .putStringSet("packages_recommended", new HashSet<>(list)).apply();
                }
            });
        }
    }

    /**
     * Runs on each resume once storage access is settled, and pairs with IronSource.onPause in
     * onPause.
     */
    protected void resumeIronSource() {
        if (LauncherApplication.LAUNCHER_SHOW_ADS() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
            IronSource.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (LauncherApplication.LAUNCHER_SHOW_ADS() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
            IronSource.onPause(this);
    }

    /**
     * Before LevelPlay has initialized, the request is queued under "banner" and the check keeps
     * just one queued copy; init success runs it later. On load failure the container is cleared
     * and AppNext is tried on API 21+.
     */
    private void loadIronSourceBanner() {
        if (isFinishing() || isDestroyed() || !LauncherApplication.LAUNCHER_SHOW_ADS() || Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            return;
        }

        if (!isIronSourceLoaded) {
            logE("IronSource", "loadIronSourceBanner waiting ");
            if (runnableMap.containsKey("banner")) return;
            logE("IronSource", "loadIronSourceBanner added needs to wait");
            runnableMap.put("banner", this::loadIronSourceBanner);
            return;
        }

        logE("IronSource", "loadIronSourceBanner ");

        bannerParentLayout.removeAllViews();
        FrameLayout.LayoutParams layoutParams =
                new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                        FrameLayout.LayoutParams.WRAP_CONTENT);

        LevelPlayBannerAdView banner = new LevelPlayBannerAdView(this, "YOUR_IRONSOURCE_BANNER_AD_UNIT_ID");
        LevelPlayAdSize size = LevelPlayAdSize.createAdaptiveAdSize(this);
        // A null adaptive size leaves the banner at its default size.
        if (size != null) {
            banner.setAdSize(size);
        }
        banner.setBannerListener(new LevelPlayBannerAdViewListener() {
            @Override
            public void onAdLoaded(@NonNull LevelPlayAdInfo levelPlayAdInfo) {
                logE("IronSource", "Loaded banner");
            }

            @Override
            public void onAdLoadFailed(@NonNull LevelPlayAdError levelPlayAdError) {
                logE("IronSource", levelPlayAdError.getErrorCode() + " - banner error:" + levelPlayAdError.getErrorMessage());

                runOnUiThread(() -> {
                    bannerParentLayout.setBackgroundColor(Color.TRANSPARENT);
                    bannerParentLayout.removeAllViews();
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                        loadAppNextBanner();
                });
            }
        });
        // The field keeps the banner so destroyAd can release it.
        levelPlayBanner = banner;
        banner.loadAd();
        // Added at index 0 so it sits below any other child of the container.
        bannerParentLayout.addView(levelPlayBanner, 0, layoutParams);

    }

    /**
     * Set only by the LevelPlay init callbacks; while false, LevelPlay loads go to runnableMap.
     */
    private boolean isIronSourceLoaded = false;
    /**
     * Keyed by ad kind, so each kind has at most one queued load. HashMap order is unspecified, so
     * queued loads run in no fixed order.
     */
    private final Map<String, Runnable> runnableMap = new HashMap<>();

    /**
     * Each loadBanner call replaces the IronSource rewarded listener. The reward is only recorded
     * in onAdRewarded and reported in onAdClosed, so the callback gets the result after the video
     * closes.
     */
    private void initRewardListener() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) return;
        IronSource.setLevelPlayRewardedVideoListener(new LevelPlayRewardedVideoListener() {
            @Override
            public void onAdOpened(@NonNull AdInfo adInfo) {
                lastRewardedShowTime = System.currentTimeMillis();
            }

            @Override
            public void onAdClosed(@NonNull AdInfo adInfo) {
                // With no current request, as after cancelRewardCallback, the close is ignored.
                if (mISCallback != null)
                    runOnUiThread(() -> {
                        mISCallback.onComplete(ironSourceRewarded);
                        lastRewardedShowTime = System.currentTimeMillis();
                    });
            }

            @Override
            public void onAdShowFailed(@NonNull IronSourceError ironSourceError, @NonNull AdInfo adInfo) {

                if (mISCallback != null)
                    runOnUiThread(() -> mISCallback.onComplete(false));
            }

            @Override
            public void onAdRewarded(@NonNull Placement placement, @NonNull AdInfo adInfo) {
                if (mISCallback != null) {
                    ironSourceRewarded = true;
                    lastRewardedShowTime = System.currentTimeMillis();
                }
            }

            @Override
            public void onAdClicked(@NonNull Placement placement, @NonNull AdInfo adInfo) {

            }

            @Override
            public void onAdAvailable(@NonNull AdInfo adInfo) {

            }

            @Override
            public void onAdUnavailable() {

            }

        });
    }


    /**
     * Does nothing when a ready ad exists. Otherwise it creates and loads a new LevelPlay
     * interstitial once the SDK has initialized, or queues itself until then.
     */
    private void loadPlayInterstitial() {
        if (isFinishing() || isDestroyed() || Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            return;
        }
        logE("IronSource", "loadPlayInterstitial    called ");

        if (levelPlayInterstitialAd != null && levelPlayInterstitialAd.isAdReady()) {
            logE("IronSource", "loadPlayInterstitial  already ready ");
            return;
        }
        if (isIronSourceLoaded) {
            logE("IronSource", "Loading levelPlayInterstitialAd");
            levelPlayInterstitialAd = new LevelPlayInterstitialAd("YOUR_IRONSOURCE_INTERSTITIAL_AD_UNIT_ID");
            levelPlayInterstitialAd.setListener(new LevelPlayInterstitialAdListener() {
                @Override
                public void onAdLoaded(LevelPlayAdInfo levelPlayAdInfo) {
                    logE("IronSource", "PlayInterstitialAd onAdLoaded");
                }

                @Override
                public void onAdLoadFailed(LevelPlayAdError levelPlayAdError) {
                    logE("IronSource", "PlayInterstitialAd onAdLoadFailed " + levelPlayAdError.getErrorMessage());

                }

                @Override
                public void onAdDisplayed(LevelPlayAdInfo levelPlayAdInfo) {
                    logE("IronSource", "PlayInterstitialAd onAdDisplayed ");

                }

                @Override
                public void onAdDisplayFailed(LevelPlayAdError levelPlayAdError, LevelPlayAdInfo levelPlayAdInfo) {
                    logE("IronSource", "PlayInterstitialAd onAdDisplayFailed ");
                }

                @Override
                public void onAdClicked(LevelPlayAdInfo levelPlayAdInfo) {
                    logE("IronSource", "PlayInterstitialAd onAdClicked ");
                }

                @Override
                public void onAdClosed(LevelPlayAdInfo levelPlayAdInfo) {
                    logE("IronSource", "PlayInterstitialAd onAdClosed ");
                    // Dropping the closed ad makes the next loadPlayInterstitial create a new one.
                    levelPlayInterstitialAd = null;
                }

                @Override
                public void onAdInfoChanged(LevelPlayAdInfo levelPlayAdInfo) {
                    logE("IronSource", "PlayInterstitialAd onAdInfoChanged ");
                }
            });
            levelPlayInterstitialAd.loadAd();
        } else {
            logE("IronSource", "loadPlayInterstitial waiting ");
            if (!runnableMap.containsKey("Interstitial")) {
                logE("IronSource", "loadPlayInterstitial added needs to wait");
            }
            // put replaces any earlier entry, so only one interstitial load stays queued.
            runnableMap.put("Interstitial", this::loadPlayInterstitial);
        }
    }

    /**
     * Every message in this class goes out at error level, whatever its content.
     */
    private void logE(String tag, String msg) {
        Log.e(tag, msg);
    }

    @Override
    protected void cancelRewardCallback() {
        mISCallback = null;
    }

    public boolean isRewardVideoLoaded() {
        // Both must hold: the flag alone can outlive the ad, and the ad is cleared on dismissal.
        return hasRewardVideoLoaded && mRewardedAd != null;
    }

}
