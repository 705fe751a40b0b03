// Stand-in for the Google Mobile Ads SDK (ad service): loads report success on the main thread, a shown ad is dismissed at once, a banner is a plain view.
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.widget.TextView;

public class AdView extends TextView {
    /** Set to make the next loads fail, as when the network has no ad to fill. */
    public static boolean noFill = false;
    private AdListener listener;

    public AdView(Context context) {
        super(context);
        setText("AdMob banner");
        setBackgroundColor(Color.LTGRAY);
        setTextColor(Color.BLACK);
    }

    public void setAdSize(AdSize size) {
    }

    public void setAdUnitId(String id) {
    }

    public void setAdListener(AdListener listener) {
        this.listener = listener;
    }

    public void loadAd(AdRequest request) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (listener == null) return;
            if (noFill) listener.onAdFailedToLoad(new LoadAdError(3, "No fill"));
            else listener.onAdLoaded();
        });
    }

    public void destroy() {
        listener = null;
    }
}
