// Stand-in for the Google Mobile Ads SDK (ad service): loads report success on the main thread, a shown ad is dismissed at once, a banner is a plain view.
package com.google.android.gms.ads;

import android.app.Activity;

/** What the interstitial and rewarded stand-ins share: showing reports shown, then dismissed, or fails. */
public abstract class FullScreenAd {
    private FullScreenContentCallback callback;

    public void setFullScreenContentCallback(FullScreenContentCallback callback) {
        this.callback = callback;
    }

    protected void reportShowFailed() {
        if (callback != null) callback.onAdFailedToShowFullScreenContent(new AdError(0, "The ad can't be shown"));
    }

    protected void showAndDismiss(Activity activity, Runnable onShown) {
        if (callback != null) callback.onAdShowedFullScreenContent();
        if (onShown != null) onShown.run();
        if (callback != null) callback.onAdDismissedFullScreenContent();
    }
}
