/*
 * Runs the settings screen. It picks a dark or light theme from a saved preference, falling back
 * to the system night mode, adds the main settings fragment, and passes back presses, activity
 * results and permission results to whichever settings fragments are present. Once the consent
 * helper reports that ads may be requested, it loads a banner through a chain of fallbacks (AdMob,
 * InMobi, LevelPlay, Appnext) and preloads interstitials from several networks. LevelPlay loads
 * requested before that SDK finishes initializing are parked in runnableMap and replayed on the
 * main thread when init succeeds. Interstitials are shown on some back presses and on every second
 * unhandled activity result, gated by a shared two-minute gap.
 */
package com.welrovan.smart.android.settings.ui;

import static com.welrovan.smart.android.LauncherApplication.LAUNCHER_SHOW_ADS;
import static com.welrovan.smart.android.LauncherApplication.LAUNCHER_SHOW_INMOBI;
import static com.welrovan.smart.android.settings.ui.ThemesActivity.setAdMobBannerError;
import static com.welrovan.smart.android.settings.ui.ThemesActivity.setAdMobBannerLoaded;
import static com.welrovan.smart.android.settings.ui.ThemesActivity.setAdMobInterstitialError;
import static com.welrovan.smart.android.settings.ui.ThemesActivity.setAdMobInterstitialLoaded;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.akexorcist.localizationactivity.ui.LocalizationFragmentActivity;
import com.appnext.ads.interstitial.Interstitial;
import com.appnext.banners.BannerAdRequest;
import com.appnext.banners.BannerListener;
import com.appnext.banners.BannerSize;
import com.appnext.banners.BannerView;
import com.appnext.core.AppnextAdCreativeType;
import com.appnext.core.AppnextError;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.inmobi.ads.InMobiAdRequestStatus;
import com.inmobi.ads.InMobiBanner;
import com.inmobi.ads.listeners.BannerAdEventListener;
import com.inmobi.sdk.InMobiSdk;
import com.ironsource.mediationsdk.IronSource;
import com.welrovan.smart.android.BuildConfig;
import com.welrovan.smart.android.LauncherApplication;
import com.welrovan.smart.android.R;
import com.welrovan.smart.android.Utilities;
import com.welrovan.smart.android.theme.api.AppExecutors;
import com.welrovan.smart.android.theme.api.RequestServiceImpl;
import com.welrovan.smart.android.utils.ConsentHelper;
import com.welrovan.smart.android.utils.InMobiSettingsManager;
import com.welrovan.smart.android.utils.PermisssionUtils;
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

import java.security.SecureRandom;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The static fields below are shared by every instance of this activity in the process, so they
 * survive recreate() and a new launch of the screen.
 */
public class SettingsActivity extends LocalizationFragmentActivity {

    protected static final String TAG = "TAG";
    public static String EXTRA_ID = "_EXTRA_RESID";
    /**
     * Read from the "_theme" preferences key "dark", defaulting to the system night mode. Being
     * static, it keeps its value across recreate(), which is why onCreate reloads it only on a
     * fresh start.
     */
    public static boolean isDark;
    /**
     * Wall-clock millis of the last interstitial shown through the AdMob or Appnext branch of
     * showInterstitials. It starts at 0, so the first check always passes the two-minute gap.
     */
    public static long lastInterstitialTime;
    static int bannerCounter;
    /**
     * Deferred LevelPlay loads, keyed "Interstitial" or "banner". A key holds at most one
     * runnable, so repeated requests before init collapse into one replay.
     */
    private final Map<String, Runnable> runnableMap = new HashMap<>();
    private InMobiBanner mBannerInMobi;
    private AdView mBannerAdmob;
    private BannerView mBannerAppNext;
    private InterstitialAd mInterstitialAdMob;
    private Interstitial interstitialAppNext;

    /**
     * Set once an AdMob interstitial is dismissed. After that, showInterstitials skips AdMob for
     * the rest of this instance's life.
     */
    private boolean isAdMobClosed = false;
    private FrameLayout bannerParentLayout;

    private LevelPlayBannerAdView levelPlayBanner;


    private LevelPlayInterstitialAd levelPlayInterstitialAd;
    /**
     * Counts the activity results that reach maybeShowInterstitialAd; its parity decides whether
     * an ad is attempted.
     */
    private int count = 0;

    /**
     * Becomes true only in the LevelPlay init success callback. While false, LevelPlay loads are
     * queued instead of run.
     */
    private boolean isIronSourceLoaded = false;

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar up arrow is routed through onBackPressed, so it gets the same fragment
        // refresh and interstitial chance as the system back key.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Below Lollipop this always reports light. Otherwise it masks the night bits of uiMode, so a
     * configuration whose night bits equal UI_MODE_NIGHT_YES returns true.
     */
    private boolean isSystemDark() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            return false;
        } else {
            return (getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Only on a fresh start: after recreate() the static isDark already holds the value chosen
        // in onResume, and re-reading it here would be redundant. RequestServiceImpl.time is reset
        // on the same condition.
        if (savedInstanceState == null) {
            isDark = getApplicationContext().getSharedPreferences("_theme", MODE_PRIVATE).getBoolean("dark", isSystemDark());
            RequestServiceImpl.time = 0;
        }
        // The theme must be applied before super.onCreate and setContentView so the layout
        // inflates with the chosen colors.
        setTheme(isDark ? R.style.Theme_Settings_Dark : R.style.Theme_Settings_Light);
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_settings);
        // On restore the FragmentManager re-adds the saved fragments itself, so adding "tag_main"
        // again would stack a duplicate.
        if (savedInstanceState == null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(false);
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.add(R.id.content_settings, new SettingsFragment(), "tag_main");
            transaction.commit();
        }

        // Banners and interstitials start loading only when the consent callback passes true. If
        // it passes false, no ad work is done for this instance.
        ConsentHelper.initConsentForm(this, isCanRequestAd -> {
            if (isCanRequestAd) {
                loadBanner();
                loadInterstitials();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Re-checked on each resume so a theme toggle made inside a settings fragment applies on
        // return. isDark is updated before recreate() so the next onCreate, which skips the
        // preference read on restore, uses the new value.
        boolean isDarkTheme = getApplicationContext().getSharedPreferences("_theme", MODE_PRIVATE).getBoolean("dark", isSystemDark());
        if (isDark != isDarkTheme) {
            isDark = isDarkTheme;
            recreate();
        }
        resumeIronSource();
    }

    @Override
    public void onBackPressed() {
        // This local shadows the count field. One back-stack entry means the pop returns to the
        // main settings page, so the title and up arrow are reset there. More than one means a
        // sub-page is closing, and the tagged fragments beneath it are refreshed first.
        int count = getSupportFragmentManager().getBackStackEntryCount();
        if (count == 1) {
            setTitle(R.string.title_cmm_setting);
            if (getSupportActionBar() != null) {
                getSupportActionBar().setDisplayHomeAsUpEnabled(false);
            }
            // nextBoolean gives about an even chance that returning to the main page attempts an
            // interstitial, still subject to the two-minute gap in showInterstitials.
            SecureRandom random = new SecureRandom();
            boolean showAds = random.nextBoolean();
            if (showAds) {
                showInterstitials();
            }
        } else if (count > 1) {
            // onResume is called directly on these fragments to make them refresh their lists
            // before the top entry is popped.
            Fragment fragment = getSupportFragmentManager().findFragmentByTag("tag_hideapps");
            if (fragment != null) {
                fragment.onResume();
            }

            fragment = getSupportFragmentManager().findFragmentByTag("tag_hiddenapps");
            if (fragment instanceof HiddenAppsFragment) {
                ((HiddenAppsFragment) fragment).reload();
            }

            fragment = getSupportFragmentManager().findFragmentByTag("tag_search");
            if (fragment != null) {
                fragment.onResume();
            }
        }

        // Any exception from the framework back handling is dropped, so a back press never crashes
        // the screen.
        try {
            super.onBackPressed();
        } catch (Exception ignored) {
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The lock-screen fragment gets first claim on the result. If it returns true the result
        // is consumed. Otherwise the permission fragment handles it, and only when that fragment
        // is absent does the result count toward an interstitial.
        LockSettingFragment fragment = getLockSettingsFragment();
        if (fragment != null) {
            if (fragment.onActivityResultHandle(requestCode, resultCode, data)) {
                return;
            }
        }
        PermissionsCheckFragment permissionFragment = getPermissionCheckFragment();
        if (permissionFragment != null) {
            permissionFragment.onActivityResultHandle(requestCode, resultCode, data);
        } else {
            maybeShowInterstitialAd();
        }
    }

    /**
     * Returns null when no fragment carries the tag. The cast assumes the tag is only ever used
     * for this fragment type.
     */
    LockSettingFragment getLockSettingsFragment() {
        return (LockSettingFragment) getSupportFragmentManager().findFragmentByTag("tag_lockscreen");
    }

    PermissionsCheckFragment getPermissionCheckFragment() {
        return (PermissionsCheckFragment) getSupportFragmentManager().findFragmentByTag("tag_permission");
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Unlike activity results, every present handler receives the permission result, with no
        // short-circuit.
        PermisssionUtils.onRequestPermissionsResult(this, requestCode, permissions, grantResults);
        LockSettingFragment fragment = getLockSettingsFragment();
        if (fragment != null) {
            fragment.onRequestPermissionsResultHandle(requestCode, permissions, grantResults);
        }
        PermissionsCheckFragment permissionFragment = getPermissionCheckFragment();
        if (permissionFragment != null) {
            permissionFragment.onRequestPermissionsResultHandle(requestCode, permissions, grantResults);
        }
    }

    @Override
    protected void onDestroy() {
        // Ad views and interstitials are released before the activity's own teardown.
        destroyAd();
        super.onDestroy();
    }


    /**
     * Example: the first qualifying result makes count 1, which is odd, so nothing happens. The
     * second makes it 2 and goes on to the network check and a show attempt.
     */
    private void maybeShowInterstitialAd() {
        count++;

        if (count % 2 != 0) return;

        if (!Utilities.isNetworkAvailable(this)) return;

        // If no network could show an ad, only Appnext is asked to reload, so one may be ready the
        // next time.
        if (showInterstitials()) {
            return;
        } else {
            loadAppNextInterstitials();
        }

    }

    private void loadBanner() {
        // The container is cleared before the ads gate, so when ads are off any old banner is
        // removed and the space stays empty.
        bannerParentLayout = findViewById(R.id.ad_parent);
        bannerParentLayout.removeAllViews();
        if (!LAUNCHER_SHOW_ADS()) return;


        bannerCounter++;

        // LevelPlay is initialized on each loadBanner call (KitKat and up). A failed init leaves
        // the flag false, so queued runnables stay in the map and nothing replays them.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            List<LevelPlay.AdFormat> legacyAdFormats = Arrays.asList(LevelPlay.AdFormat.BANNER, LevelPlay.AdFormat.INTERSTITIAL);
            LevelPlayInitRequest initRequest = new LevelPlayInitRequest.Builder("YOUR_LEVELPLAY_APP_KEY")
                    .withLegacyAdFormats(legacyAdFormats)
                    .build();

            // Initialize LevelPlay with the provided initialization request and listener
            LevelPlay.init(this, initRequest, new LevelPlayInitListener() {
                @Override
                public void onInitFailed(@NonNull LevelPlayInitError error) {
                    isIronSourceLoaded = false;
                }

                @Override
                public void onInitSuccess(@NonNull LevelPlayConfiguration configuration) {
                    isIronSourceLoaded = true;
                    logE("IronSource", "Initialization completed");
                    // Queued work creates and attaches views, so it is replayed on the main
                    // thread. The replayed methods now see the flag set and load directly instead
                    // of queueing again, and the map is cleared afterwards.
                    AppExecutors.INSTANCE.executeOnMainThread(() -> {
                        if (!runnableMap.isEmpty()) {
                            for (Runnable runnable : runnableMap.values()) {
                                runnable.run();
                            }
                            runnableMap.clear();
                        }
                    });
                }
            });
        }
        // AdMob is tried only when both the app-wide switch and ThemesActivity's banner gate allow
        // it. Otherwise the chain starts at InMobi.
        if (LauncherApplication.SHOW_ADMOB() && ThemesActivity.shouldShowAdMobBanner()) {

            try {
                mBannerAdmob = new AdView(this);
                // 16dp is converted to pixels and used as top padding above the AdMob banner only;
                // later banner paths set or keep their own padding.
                int vPadding = dpToPx(16);

                AdSize adSize = getAdSize();
                mBannerAdmob.setAdSize(adSize);

                mBannerAdmob.setAdUnitId("YOUR_ADMOB_BANNER_AD_UNIT_ID");
                bannerParentLayout.setPadding(0, vPadding, 0, 0);
                bannerParentLayout.addView(mBannerAdmob, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER_HORIZONTAL));
                mBannerAdmob.setAdListener(new AdListener() {
                    @Override
                    public void onAdLoaded() {
                        super.onAdLoaded();
                        setAdMobBannerLoaded();
                    }

                    @Override
                    public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
                        super.onAdFailedToLoad(loadAdError);
                        setAdMobBannerError();

                        // On failure the AdMob view is removed, destroyed and dropped on the UI
                        // thread before the next network in the chain is tried.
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
                // Returning here means InMobi is reached only through the failure callback, never
                // while an AdMob request is pending. An exception thrown while setting up AdMob
                // falls through to InMobi instead.
                return;
            } catch (Exception e) {

                e.printStackTrace();
            }
        }


        loadInMobiBanner();


    }


    /**
     * Second stage of the banner chain. If InMobi is switched off the chain stops here. If its SDK
     * is not initialized, it skips straight to LevelPlay.
     */
    private void loadInMobiBanner() {
        if (!LAUNCHER_SHOW_INMOBI()) return;
        if (!InMobiSdk.isSDKInitialized()) {
            logE("InMobiSdk", " SDK not Initialized");
            loadIronSourceBanner();
            return;
        }
        bannerParentLayout.removeAllViews();

        mBannerInMobi = new InMobiBanner(this, BuildConfig.PLACEMENT_ID_BANNER);
        mBannerInMobi.setListener(new BannerAdEventListener() {
            // A failed InMobi load tears down its view on the UI thread and passes on to the
            // LevelPlay banner.
            @Override
            public void onAdLoadFailed(InMobiBanner inMobiBanner, InMobiAdRequestStatus inMobiAdRequestStatus) {
                logE("AA", "onAdLoadFailed ");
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
        logE("AA", "InMobiSdk loading banner");
        Display display = getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);
        // The scale is screen width over 320, so w equals the screen width and h is 50/320 of it.
        // Example: 1080px wide gives 3.375, w = 1080, h = (int) 168.75 = 168.
        float widthPixels = outMetrics.widthPixels;
        float density = widthPixels / 320f;

        int w = (int) (320 * density);
        int h = (int) (50 * density);

        mBannerInMobi.setBannerSize(w, h);
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(w, h);
        bannerParentLayout.addView(mBannerInMobi, layoutParams);
        mBannerInMobi.load();
    }

    /**
     * Last stage of the banner chain. An error only empties the container; no other network is
     * tried after this.
     */
    private void loadAppNextBanner() {
        bannerParentLayout.removeAllViews();
        if (!LAUNCHER_SHOW_ADS()) return;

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
        // The request is started before the view is attached. The container's padding and
        // background are reset so no space is left over from earlier stages.
        mBannerAppNext.loadAd(new BannerAdRequest());

        bannerParentLayout.setPadding(0, 0, 0, 0);
        bannerParentLayout.setBackgroundColor(Color.TRANSPARENT);

        bannerParentLayout.addView(mBannerAppNext, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER_HORIZONTAL));
    }

    /**
     * When AdMob is allowed, the other networks are preloaded only after its interstitial is
     * dismissed or fails to load. Otherwise they load at once.
     */
    private void loadInterstitials() {
        if (!LAUNCHER_SHOW_ADS()) return;

        if (LauncherApplication.SHOW_ADMOB() && ThemesActivity.shouldShowAdMobInterstitial()) {


            InterstitialAd.load(this, "YOUR_ADMOB_INTERSTITIAL_AD_UNIT_ID", new AdRequest.Builder().build(), new InterstitialAdLoadCallback() {
                @Override
                public void onAdLoaded(@NonNull InterstitialAd interstitialAd) {
                    super.onAdLoaded(interstitialAd);
                    setAdMobInterstitialLoaded();
                    mInterstitialAdMob = interstitialAd;

                    mInterstitialAdMob.setFullScreenContentCallback(new FullScreenContentCallback() {
                        @Override
                        public void onAdDismissedFullScreenContent() {
                            super.onAdDismissedFullScreenContent();


                            try {

                                // The flag stops showInterstitials from using AdMob again. The
                                // reference is cleared so the used ad is not kept, and the other
                                // networks are loaded as replacements unless the activity is
                                // finishing.
                                isAdMobClosed = true;
                                runOnUiThread(() -> {
                                    if (!isFinishing()) {
                                        loadOtherInterstitial();
                                    }
                                });

                                mInterstitialAdMob = null;
                            } catch (Exception ignore) {
                            }
                        }
                    });
                }

                @Override
                public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
                    super.onAdFailedToLoad(loadAdError);

                    // A failed AdMob load is reported to ThemesActivity, then the other
                    // interstitial networks are loaded instead, unless the activity is finishing.
                    setAdMobInterstitialError();
                    try {
                        runOnUiThread(() -> {
                            if (!isFinishing()) {
                                loadOtherInterstitial();
                            }
                        });
                    } catch (Exception ignore) {
                    }
                }
            });
            return;
        }

        loadOtherInterstitial();


    }

    /**
     * Prepares InMobi through its settings manager and the LevelPlay interstitial, then, on
     * Lollipop and up, a new Appnext interstitial that reloads itself each time it is closed so
     * another is ready.
     */
    private void loadOtherInterstitial() {
        InMobiSettingsManager.instance().init(this);
        loadPlayInterstitial();

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) return;
        interstitialAppNext = new Interstitial(this, "YOUR_APPNEXT_INTERSTITIAL_PLACEMENT_ID");
        interstitialAppNext.setOnAdClosedCallback(() -> interstitialAppNext.loadAd());
        interstitialAppNext.setOrientation("portrait");
        interstitialAppNext.setBackButtonCanClose(true);
        interstitialAppNext.loadAd();
    }

    private void loadPlayInterstitial() {
        // This can run later from runnableMap, so it first checks that the activity is still
        // alive.
        if (isFinishing() || isDestroyed()) return;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) return;
        logE("IronSource", "loadPlayInterstitial    called ");
        // A ready ad is kept instead of being replaced by a new request.
        if (levelPlayInterstitialAd != null && levelPlayInterstitialAd.isAdReady()) {
            logE("IronSource", "loadPlayInterstitial  already ready ");
            return;
        }

        if (!isIronSourceLoaded) {
            logE("IronSource", "loadPlayInterstitial waiting ");
            if (!runnableMap.containsKey("Interstitial")) {
                logE("IronSource", "loadPlayInterstitial added needs to wait");
            }
            // put replaces any earlier entry, so only one deferred interstitial load exists; the
            // log line marks just the first time it is queued.
            runnableMap.put("Interstitial", this::loadPlayInterstitial);
            return;
        }

        // Create the interstitial ad instance with a placement ID.
        logE("IronSource", "Loading levelPlayInterstitialAd");
        levelPlayInterstitialAd = new LevelPlayInterstitialAd("YOUR_LEVELPLAY_INTERSTITIAL_AD_UNIT_ID");

        // Set the ad listener to handle ad lifecycle events.
        levelPlayInterstitialAd.setListener(new LevelPlayInterstitialAdListener() {
            @Override
            public void onAdLoaded(@NonNull LevelPlayAdInfo adInfo) {
                // Ad loaded successfully and is ready to be displayed.
            }

            @Override
            public void onAdLoadFailed(@NonNull LevelPlayAdError error) {
                // Ad failed to load; log the error.
                logE("IronSource", "PlayInterstitialAd onAdLoadFailed " + error.getErrorMessage());
            }

            @Override
            public void onAdDisplayed(@NonNull LevelPlayAdInfo adInfo) {
                // The ad is being displayed to the user.
                logE("IronSource", "PlayInterstitialAd onAdDisplayed ");
            }

            @Override
            public void onAdDisplayFailed(@NonNull LevelPlayAdError error, @NonNull LevelPlayAdInfo adInfo) {
                // Ad failed to display.
                logE("IronSource", "PlayInterstitialAd onAdDisplayFailed ");
            }

            @Override
            public void onAdClicked(@NonNull LevelPlayAdInfo adInfo) {
                // The ad was clicked by the user.
                logE("IronSource", "PlayInterstitialAd onAdClicked ");
            }

            @Override
            public void onAdClosed(@NonNull LevelPlayAdInfo adInfo) {
                // The ad was closed by the user.
                levelPlayInterstitialAd = null;
            }

            @Override
            public void onAdInfoChanged(@NonNull LevelPlayAdInfo adInfo) {
                // Ad info changed after load.
                logE("IronSource", "PlayInterstitialAd onAdInfoChanged ");
            }
        });

        // Load the interstitial ad.
        levelPlayInterstitialAd.loadAd();

    }

    /**
     * Reloads only an Appnext instance that already exists and is not loaded. Before
     * loadOtherInterstitial has created one, this does nothing.
     */
    private void loadAppNextInterstitials() {
        if (!LAUNCHER_SHOW_ADS()) return;

        if (interstitialAppNext != null && !interstitialAppNext.isAdLoaded()) {
            interstitialAppNext.loadAd();
        }
    }


    /**
     * Tries each network in turn (AdMob unless already dismissed once, InMobi, LevelPlay, Appnext)
     * and returns true as soon as one shows. Example: last shown at t, now t + 90000 ms; 90000 <
     * 120000, so it returns false without trying any network.
     */
    private boolean showInterstitials() {
        if (!LAUNCHER_SHOW_ADS()) return false;
        long currentTime = System.currentTimeMillis();
        if ((currentTime - lastInterstitialTime) < 2 * 60_000L) {
            return false;
        }

        if (!isAdMobClosed && mInterstitialAdMob != null) {
            mInterstitialAdMob.show(this);
            lastInterstitialTime = System.currentTimeMillis();
            // After an AdMob show, a LevelPlay ad is prepared as the next backup when InMobi has
            // none loaded.
            if (!InMobiSettingsManager.isInMobiLoaded()) {
                loadPlayInterstitial();
            }

            return true;
        } else {
            // The InMobi and LevelPlay branches return without updating lastInterstitialTime; only
            // the AdMob and Appnext branches restart the two-minute gap.
            if (InMobiSettingsManager.instance().show(this)) {
                loadPlayInterstitial();
                return true;
            }

            if (showIronInterstitial()) return true;

            if (interstitialAppNext != null && interstitialAppNext.isAdLoaded()) {
                interstitialAppNext.showAd();
                lastInterstitialTime = System.currentTimeMillis();
                return true;
            } else {
                Log.i(TAG, "Unable to show interstitial ad content, InterstitialAd instance is null.");
                return false;
            }
        }


    }


    // destroy ads
    private void destroyAd() {
        // Each ad object that was created is released; with the ads switch off, nothing is
        // destroyed here.
        if (!LAUNCHER_SHOW_ADS()) return;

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

    /**
     * Determine the adaptive ad size from the GMA SDK that will be used to request an ad for a
     * given container width.
     */
    private AdSize getAdSize() {
        // Determine the screen width to use for the ad width.
        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();

        // Example: 1080px at density 3.0 gives an ad width of 360dp, which the SDK turns into an
        // anchored banner height for the current orientation.
        float widthPixels = displayMetrics.widthPixels;
        float density = displayMetrics.density;

        int adWidth = (int) (widthPixels / density);

        // Get adaptive ad size and return for setting on the ad view.
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, adWidth);
    }

    /**
     * Rounds to the nearest pixel; for example 16dp at density 2.75 gives 44px.
     */
    private int dpToPx(int dp) {
        float density = getResources().getDisplayMetrics().density;
        return Math.round(dp * density);
    }

    /**
     * Called from every onResume and forwards the resume only under the same ads and KitKat
     * conditions that onPause uses.
     */
    protected void resumeIronSource() {
        if (!LAUNCHER_SHOW_ADS()) return;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            IronSource.onResume(this);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Pause is forwarded under the same conditions as resumeIronSource, so the resume and pause
        // calls stay paired.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && LAUNCHER_SHOW_ADS()) {
            IronSource.onPause(this);
        }
    }

    /**
     * All diagnostics here go out at error level under the given tag.
     */
    private void logE(String tag, String message) {
        Log.e(tag, message);
    }


    /**
     * Third stage of the banner chain. It checks the activity is alive because it can be replayed
     * from runnableMap after init. Unlike the interstitial, it queues itself only if no "banner"
     * entry exists.
     */
    private void loadIronSourceBanner() {
        if (isFinishing() || isDestroyed()) return;
        if (!LAUNCHER_SHOW_ADS() || Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) return;

        if (!isIronSourceLoaded) {
            logE("IronSource", "loadIronSourceBanner waiting ");
            if (!runnableMap.containsKey("banner")) {
                logE("IronSource", "loadIronSourceBanner added needs to wait");
                runnableMap.put("banner", this::loadIronSourceBanner);
            }
            return;

        }

        logE("IronSource", "loadIronSourceBanner ");

        // The container is cleared so the LevelPlay banner never sits beside a failed earlier one.
        bannerParentLayout.removeAllViews();

        FrameLayout.LayoutParams params =
                new FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.MATCH_PARENT,
                        FrameLayout.LayoutParams.WRAP_CONTENT);

        LevelPlayBannerAdView adView = new LevelPlayBannerAdView(this, "YOUR_LEVELPLAY_BANNER_AD_UNIT_ID");

        // Use an adaptive ad size when one is available
        LevelPlayAdSize adSize = LevelPlayAdSize.createAdaptiveAdSize(this);
        // Without an adaptive size the view keeps its default size.
        if (adSize != null) {
            adView.setAdSize(adSize);
        }

        adView.setBannerListener(new LevelPlayBannerAdViewListener() {
            @Override
            public void onAdLoaded(@NonNull LevelPlayAdInfo levelPlayAdInfo) {
                logE("IronSource", "Loaded banner");
            }

            @Override
            public void onAdLoadFailed(@NonNull LevelPlayAdError levelPlayAdError) {

                logE("IronSource", levelPlayAdError.getErrorCode() + " - banner error:" + levelPlayAdError.getErrorMessage());
                // On failure the container is emptied; on Lollipop and up the chain moves on to
                // Appnext, otherwise no banner is shown.
                runOnUiThread(() -> {
                    bannerParentLayout.setBackgroundColor(Color.TRANSPARENT);
                    bannerParentLayout.removeAllViews();
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        loadAppNextBanner();
                    }
                });
            }
        });
        // Kept in the field so destroyAd can release it, and inserted at index 0 in the container.
        levelPlayBanner = adView;
        levelPlayBanner.loadAd();
        bannerParentLayout.addView(levelPlayBanner, 0, params);
    }

    /**
     * Shows only an ad that reports ready; it does not load one, so a false result leaves loading
     * to other callers.
     */
    private boolean showIronInterstitial() {
        if (!LAUNCHER_SHOW_ADS()) return false;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) return false;
        if (levelPlayInterstitialAd != null && levelPlayInterstitialAd.isAdReady()) {
            // Show the interstitial ad only if it is ready.
            levelPlayInterstitialAd.showAd(this);
            return true;
        }
        return false;
    }
}
