/*
 * Sets up process-wide services when the app process starts: it reads the crash and analytics
 * opt-ins from AppSettings, checks for a companion pro package, and starts Firebase, the launcher
 * state, theming and crash logging. When LockSetting allows it, it also starts the screen-lock
 * service. Ad SDKs start through initializeMobileAdsSdk, which first sets consentGranted. That
 * flag, together with isProInstalled, drives the static LAUNCHER_SHOW_ADS, LAUNCHER_SHOW_INMOBI
 * and SHOW_ADMOB checks, so checkPremium must run before any of them. Two atomic flags stop
 * repeated calls from starting IronSource or AdMob again, and the AdMob callback creates the
 * AppOpenManager that showOpenAd and dismissOpenAd use.
 */
package com.welrovan.smart.android;

import android.Manifest;
import android.app.ActivityManager;
import android.content.ContentUris;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.util.Log;
import android.webkit.WebView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.multidex.MultiDex;
import androidx.work.Configuration;
import androidx.work.WorkManager;

import com.akexorcist.localizationactivity.ui.LocalizationApplication;
import com.appnext.base.Appnext;
import com.google.android.gms.ads.MobileAds;
import com.google.firebase.FirebaseApp;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.inmobi.sdk.InMobiSdk;
import com.ironsource.adqualitysdk.sdk.ISAdQualityConfig;
import com.ironsource.adqualitysdk.sdk.IronSourceAdQuality;
import com.welrovan.smart.android.backup.Crash;
import com.welrovan.smart.android.backup.CustomExceptionHandler;
import com.welrovan.smart.android.diy.ThemeHelper;
import com.welrovan.smart.android.diy.Tool;
import com.welrovan.smart.android.news.NewsLayout;
import com.welrovan.smart.android.screenlock.ScreenRecieverService;
import com.welrovan.smart.android.settings.AppSettings;
import com.welrovan.smart.android.settings.LockSetting;
import com.welrovan.smart.android.theme.api.AppExecutors;
import com.welrovan.smart.android.utils.AppOpenManager;

import java.io.File;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

public class LauncherApplication extends LocalizationApplication implements Configuration.Provider {
    /**
     * Both flags default to true, but onCreate overwrites them with the user's choices from
     * AppSettings.
     */
    public static boolean LAUNCHER_SEND_CRASH = true;
    public static boolean LAUNCHER_SEND_STATS = true;

    static final boolean LAUNCHER_SHOW_UNREAD_NUMBER = true;

    /**
     * Set to true the first time initializeMobileAdsSdk runs; until then every ad check at the end
     * of the class returns false.
     */
    public static boolean consentGranted = false;
    public static boolean isProInstalled = false;
    public static boolean isIronSourceInitialized = false;
    public static FirebaseAnalytics mFirebaseAnalytics;

    /**
     * Guards the AdMob start: the first getAndSet wins, and the flag is reset only when
     * MobileAds.initialize throws, so a later call can try again.
     */
    private final AtomicBoolean isMobileAdsInitializeCalled = new AtomicBoolean(false);
    /**
     * Guards the IronSource ad-quality start; it is never reset, so a failed start is not retried.
     */
    private final AtomicBoolean ironAdsInitialized = new AtomicBoolean(false);
    /**
     * Stays null until the AdMob init callback runs; showOpenAd and dismissOpenAd do nothing
     * before then.
     */
    private AppOpenManager appOpenManager;

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // MultiDex.install has to run here, before onCreate, so that classes in secondary dex
        // files can be loaded on platforms without native multidex.
        MultiDex.install(this);
    }

    /**
     * Supplies the WorkManager configuration on demand; it matches the one onCreate passes to
     * WorkManager.initialize.
     */
    @NonNull
    @Override
    public Configuration getWorkManagerConfiguration() {
        return new Configuration.Builder()
                .setMinimumLoggingLevel(Log.INFO)
                .build();
    }

    /**
     * Reads the enable flag from the GameZop preferences; a missing value counts as enabled.
     */
    public static boolean showGameZop(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("GameZop", Context.MODE_PRIVATE);
        return prefs.getBoolean("enable", true);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // WorkManager.initialize throws if WorkManager is already set up, so that failure is
        // swallowed and start-up continues.
        try {
            WorkManager.initialize(this, new Configuration.Builder().setMinimumLoggingLevel(Log.INFO).build());
        } catch (Exception ignored) {
        }
        // On API 28 and above, each extra process gives WebView a data-directory suffix taken from
        // its process name and then turns WebView off for itself. If either call throws, the rest
        // of onCreate is skipped for that process.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            String processName = getProcessName(this);
            if (!getPackageName().equals(processName)) {
                try {
                    WebView.setDataDirectorySuffix(processName);
                    WebView.disableWebView();
                } catch (Exception e) {
                    return;
                }
            }
        }
        // initInstance must come before the AppSettings.get() call on the next line.
        LAUNCHER_SEND_CRASH = AppSettings.initInstance(getApplicationContext()).getCrash();

        LAUNCHER_SEND_STATS = AppSettings.get().getAnalytics();

        // Must run before initAdSdk, since every ad check reads isProInstalled.
        isProInstalled = checkPremium();

        FirebaseApp.initializeApp(getApplicationContext());
        // Analytics is created only when the user allowed stats; a failure leaves
        // mFirebaseAnalytics null.
        if (LAUNCHER_SEND_STATS && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            try {
                mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
            } catch (Exception ignored) {
            }
        }
        initAdSdk();
        NewsLayout.initTaboola();

        AppSettings.initInstance(this);
        LauncherAppState.setApplicationContext(this);
        LauncherAppState.getInstance();

        ThemeHelper.init(getApplicationContext());

        Crash.checkCountry(getApplicationContext());

        try {
            // Below API 30, with write permission granted, crash logs go to CMM_crash under the
            // external storage root; otherwise they go under the app's private files directory.
            File file = new File(
                    Build.VERSION.SDK_INT < Build.VERSION_CODES.R && ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED ?
                            Environment.getExternalStorageDirectory()  : getFilesDir(),
                    "CMM_crash");
            if (!file.exists())
                file.mkdirs();
            Crash.onStart(getApplicationContext(), file);

            // Leaves the handler alone when one of the same class is already installed, so a
            // repeated onCreate does not wrap it twice.
            if (!(Thread.getDefaultUncaughtExceptionHandler() instanceof CustomExceptionHandler)) {
                Thread.setDefaultUncaughtExceptionHandler(new CustomExceptionHandler(getApplicationContext(), file.getAbsolutePath() , ""));
            }
        } catch (Exception ignored) {
        }

        LockSetting.init(getApplicationContext());
        // The lock-screen service starts only when LockSetting allows it; a failure is logged and
        // start-up goes on.
        if(LockSetting.canLock(this)){
            try {
                ScreenRecieverService.startService(getApplicationContext());
            } catch (Exception e) {
                Log.e("Service", "Error starting AppService:", e);
            }
        }
    }

    /**
     * Starts ads from onCreate only for non-pro installs below API 21. On those devices SHOW_ADMOB
     * is false, so this path starts InMobi, Appnext and the IronSource quality SDK but not AdMob;
     * on other devices it does nothing.
     */
    private void initAdSdk() {
        if (!isProInstalled && Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            initializeMobileAdsSdk();
        }
    }

    /**
     * Marks consent as granted first, which is what lets LAUNCHER_SHOW_ADS and the other checks
     * pass; with a pro install none of the SDKs start. Each SDK failure is swallowed so that one
     * cannot stop the others.
     */
    public  void initializeMobileAdsSdk() {
        consentGranted = true;
        if (LAUNCHER_SHOW_ADS()) {
            enableInMobi();
            try {
                Appnext.init(getApplicationContext());
            } catch (Exception ignored) {
            }
            if (!ironAdsInitialized.getAndSet(true)) {
                // IronSource ad quality is initialised on the main thread, while AdMob is
                // initialised on the IO thread.
                AppExecutors.INSTANCE.executeOnMainThread(() -> {
                    try {
                        ISAdQualityConfig config = new ISAdQualityConfig.Builder().build();
                        IronSourceAdQuality.getInstance().initialize(LauncherApplication.this, "YOUR_IRONSOURCE_APP_KEY", config);
                    } catch (Exception ignored) {
                    }
                });
            }
            if (SHOW_ADMOB()) {
                // A second call returns here, after the other SDKs have already been handled.
                if (isMobileAdsInitializeCalled.getAndSet(true)) {
                    return;
                }
                AppExecutors.INSTANCE.executeOnIoThread(() -> {
                    try {
                        // The AppOpenManager is created only once AdMob reports its status; the
                        // catch only sees errors that initialize throws synchronously.
                        MobileAds.initialize(getApplicationContext(), initializationStatus -> {
                            appOpenManager = new AppOpenManager(this);
                        });
                    } catch (Exception e) {
                        isMobileAdsInitializeCalled.set(false);
                        Log.e("GGL", "Error initializing the Ad SDK", e);
                    }
                });
            }
        }
    }

    public void showOpenAd(AppOpenManager.OnAdDismissListener onAdDismissListener) {
        if (appOpenManager != null) {
            appOpenManager.showOpenAd(onAdDismissListener);
        }
    }

    public void dismissOpenAd() {
        if (appOpenManager != null) {
            appOpenManager.hideAd();
        }
    }

    /**
     * Finds the current process name by matching this pid among the running app processes. Returns
     * an empty string for a null context, a null list, no match or any error.
     */
    private static String getProcessName(Context context) {
        if (context == null) {
            return "";
        }
        try {
            ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            List<ActivityManager.RunningAppProcessInfo> runningAppProcessInfoList = manager.getRunningAppProcesses();
            if (runningAppProcessInfoList == null) {
                return "";
            }
            for (ActivityManager.RunningAppProcessInfo processInfo : runningAppProcessInfoList) {
                if (processInfo.pid == android.os.Process.myPid()) {
                    return processInfo.processName;
                }
            }
        } catch (Exception ignored) {
        }
        return "";
    }

    @Override
    public void onLowMemory() {
        // Requests finalization and garbage collection before passing the event on.
        System.runFinalization();
        Runtime.getRuntime().gc();
        System.gc();
        super.onLowMemory();
    }

    private boolean checkPremium() {
        try {
            String pack = getPackageName() + ".pro";
            if (pack.contains("example")) {
                return false;
            }
            if (!Tool.isPackageInstalled(pack, getPackageManager())) {
                Log.e("PRO", "pro not installed");
                return false;
            }
            Uri CONTENT_URI = ContentUris.withAppendedId(Uri.parse("content://" + pack + ".validator.provider/validator"), 1);

            String[] PROJ6 = new String[]{
                    "verified"
            };
            Cursor c = getContentResolver().query(CONTENT_URI, PROJ6, null, null, null);
            if (c != null) {
                if (c.getCount() > 0) {
                    if (c.moveToFirst()) {
                        boolean v = c.getInt(0) == 1;
                        c.close();
                        return v;
                    }
                }
            }
        } catch (Exception ignored) {
        }
        return false;
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
        LauncherAppState.getInstance().onTerminate();
    }

    /**
     * Runs only when ads are allowed and InMobi is not yet initialised; the init callback ignores
     * any error it receives.
     */
    private void enableInMobi() {
        if (!LAUNCHER_SHOW_INMOBI()) {
            return;
        }
        if (InMobiSdk.isSDKInitialized()) {
            return;
        }
        JSONObject consentObject = new JSONObject();
        try {
            // Passes a consent object saying GDPR consent data is present, with gdpr set to 0.
            consentObject.put("gdpr_consent_available", true);

            consentObject.put("gdpr", "0");

            InMobiSdk.init(this, "YOUR_INMOBI_ACCOUNT_ID", consentObject, error -> {
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @NonNull
    @Override
    public Locale getDefaultLanguage(Context context) {
        // Uses the device's current locale as the default language.
        return Locale.getDefault();
    }

    /**
     * Ads need both no pro install and granted consent; LAUNCHER_SHOW_INMOBI applies the same
     * test.
     */
    public static boolean LAUNCHER_SHOW_ADS() {
        return !isProInstalled && LauncherApplication.consentGranted;
    }

    public static boolean LAUNCHER_SHOW_INMOBI() {
        return !isProInstalled && LauncherApplication.consentGranted;
    }

    /**
     * Applies the same test as LAUNCHER_SHOW_ADS and also requires API 21 or newer.
     */
    public static boolean SHOW_ADMOB() {
        return !isProInstalled && consentGranted && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }

}
