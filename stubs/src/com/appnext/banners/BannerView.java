// Stand-in for the AppNext SDK (ad service): loads report success on the main thread, a shown ad closes at once, a banner is a plain view.
package com.appnext.banners;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.widget.TextView;

import com.appnext.core.AppnextAdCreativeType;

public class BannerView extends TextView {
    private BannerListener listener;

    public BannerView(Context context) {
        super(context);
        setText("AppNext banner");
        setBackgroundColor(Color.LTGRAY);
        setTextColor(Color.BLACK);
    }

    public void setPlacementId(String id) {
    }

    public void setBannerSize(BannerSize size) {
    }

    public void setBannerListener(BannerListener listener) {
        this.listener = listener;
    }

    public void loadAd(BannerAdRequest request) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (listener != null) listener.onAdLoaded("banner", AppnextAdCreativeType.STATIC);
        });
    }

    public void destroy() {
        listener = null;
    }
}
