// Stand-in for Unity LevelPlay (ad service): init succeeds, loads report success on the main thread, a shown ad closes at once, a banner is a plain view.
package com.unity3d.mediation.banner;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.widget.TextView;

import com.unity3d.mediation.LevelPlayAdError;
import com.unity3d.mediation.LevelPlayAdInfo;
import com.unity3d.mediation.LevelPlayAdSize;

public class LevelPlayBannerAdView extends TextView {
    /** Set to make the next loads fail, as when the network has no ad to fill. */
    public static boolean noFill = false;
    private LevelPlayBannerAdViewListener listener;

    public LevelPlayBannerAdView(Context context, String adUnitId) {
        super(context);
        setText("LevelPlay banner");
        setBackgroundColor(Color.LTGRAY);
        setTextColor(Color.BLACK);
    }

    public void setAdSize(LevelPlayAdSize size) {
    }

    public void setBannerListener(LevelPlayBannerAdViewListener listener) {
        this.listener = listener;
    }

    public void loadAd() {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (listener == null) return;
            if (noFill) listener.onAdLoadFailed(new LevelPlayAdError(509, "No fill"));
            else listener.onAdLoaded(new LevelPlayAdInfo());
        });
    }

    public void destroy() {
        listener = null;
    }
}
