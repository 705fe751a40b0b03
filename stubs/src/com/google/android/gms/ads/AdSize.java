// Stand-in for the Google Mobile Ads SDK (ad service): loads report success on the main thread, a shown ad is dismissed at once, a banner is a plain view.
package com.google.android.gms.ads;

import android.content.Context;

public class AdSize {
    public static AdSize getCurrentOrientationAnchoredAdaptiveBannerAdSize(Context context, int width) {
        return new AdSize();
    }
}
