// Stand-in for the InMobi SDK (ad service): init succeeds, loads report success on the main thread, a shown ad is dismissed at once, a banner is a plain view.
package com.inmobi.ads;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.widget.TextView;

import com.inmobi.ads.listeners.BannerAdEventListener;

public class InMobiBanner extends TextView {
    /** Set to make the next loads fail, as when the network has no ad to fill. */
    public static boolean noFill = false;
    private BannerAdEventListener listener;

    public InMobiBanner(Context context, long placementId) {
        super(context);
        setText("InMobi banner");
        setBackgroundColor(Color.LTGRAY);
        setTextColor(Color.BLACK);
    }

    public void setListener(BannerAdEventListener listener) {
        this.listener = listener;
    }

    public void setBannerSize(int width, int height) {
    }

    public void load() {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (noFill && listener != null) listener.onAdLoadFailed(this, new InMobiAdRequestStatus());
        });
    }

    public void destroy() {
        listener = null;
    }
}
