/*
 * Runs the User Messaging Platform consent flow and reports through ConsentInitializationCallback
 * whether ads may be requested. initConsentForm asks for a consent info update, then loads and
 * shows the form if required. Meanwhile it checks consent kept from an earlier session. These
 * paths and the request error path race to fire the callback, and the shared callbackDone flag
 * lets only the first one report. When ads are allowed, consentGranted starts the mobile ads SDK
 * before the result is posted to the main thread.
 */
package com.welrovan.smart.android.utils;

import android.app.Activity;
import android.app.Application;
import android.os.Build;
import android.util.Log;

import com.google.android.ump.ConsentInformation;
import com.google.android.ump.ConsentRequestParameters;
import com.google.android.ump.UserMessagingPlatform;
import com.welrovan.smart.android.LauncherApplication;
import com.welrovan.smart.android.theme.api.AppExecutors;

import java.util.concurrent.atomic.AtomicBoolean;

public class ConsentHelper {

    /**
     * Shared by every call of initConsentForm. It is reset at the start of each call and claimed
     * with getAndSet, so the first racing path to reach it reports and the others return.
     */
    private static final AtomicBoolean callbackDone = new AtomicBoolean(false);

    public static void initConsentForm(final Activity activity, final ConsentInitializationCallback callback) {
        // Below Lollipop the flow is skipped, and the callback runs at once on the caller's thread
        // with true.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            callback.onConsentSuccess(true);
            return;
        }
        try {
            callbackDone.set(false);

            ConsentRequestParameters params = new ConsentRequestParameters.Builder()
                    .build();
            ConsentInformation consentInformation = UserMessagingPlatform.getConsentInformation(activity);
            consentInformation.requestConsentInfoUpdate(activity, params, () -> {
                        UserMessagingPlatform.loadAndShowConsentFormIfRequired(activity, loadAndShowError -> {
                            try {
                                if (loadAndShowError != null) {
                                    // Consent gathering failed.
                                    Log.e("TAG", String.format("%s: %s", loadAndShowError.getErrorCode(), loadAndShowError.getMessage()));
                                }
                                // Reached after the form path ends, whether or not it failed. If
                                // the early stored-consent check already reported, this path stops
                                // here.
                                if (callbackDone.getAndSet(true)) {
                                    return;
                                }

                                // Consent has been gathered.
                                if (consentInformation.canRequestAds()) {
                                    consentGranted(activity);
                                    AppExecutors.INSTANCE.executeOnMainThread(() -> callback.onConsentSuccess(true));
                                } else {
                                    AppExecutors.INSTANCE.executeOnMainThread(() -> callback.onConsentSuccess(false));
                                }
                            } catch (Exception e) {
                                AppExecutors.INSTANCE.executeOnMainThread(() -> callback.onConsentSuccess(false));
                            }
                        });
                    },
                    requestConsentError -> {
                        // Consent gathering failed.
                        Log.w("TAG", String.format("%s: %s", requestConsentError.getErrorCode(), requestConsentError.getMessage()));
                        if (callbackDone.getAndSet(true)) {
                            return;
                        }
                        AppExecutors.INSTANCE.executeOnMainThread(() -> callback.onConsentSuccess(false));
                    });

            // Check if you can initialize the Google Mobile Ads SDK in parallel
            // while checking for new consent information. Consent obtained in
            // the previous session can be used to request ads.
            if (consentInformation.canRequestAds()) {

                // When consent stored earlier already allows ads, this path reports true without
                // waiting for the update. The asynchronous paths then find the flag set.
                if (callbackDone.getAndSet(true)) {
                    return;
                }

                consentGranted(activity);

                AppExecutors.INSTANCE.executeOnMainThread(() -> callback.onConsentSuccess(true));

            }
        } catch (Exception e) {
            // Reports false directly on the calling thread instead of through the main-thread
            // executor, then marks the flow as done.
            callback.onConsentSuccess(false);
            callbackDone.set(true);
        }
    }

    /**
     * Initializes the ads SDK only when the application is a LauncherApplication. Any exception is
     * swallowed, so the caller still goes on to post its callback.
     */
    private static void consentGranted(Activity activity) {
        try {
            Application application = activity.getApplication();
            if (application instanceof LauncherApplication) {
                ((LauncherApplication) application).initializeMobileAdsSdk();
            }
        } catch (Exception e) {
        }
    }

    public interface ConsentInitializationCallback {
        void onConsentSuccess(boolean isCanRequestAds);
    }

}
