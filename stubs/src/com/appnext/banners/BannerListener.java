// Stand-in for the AppNext SDK (ad service): loads report success on the main thread, a shown ad closes at once, a banner is a plain view.
package com.appnext.banners;

import com.appnext.core.AppnextAdCreativeType;
import com.appnext.core.AppnextError;

public abstract class BannerListener {
    public void onError(AppnextError error) {
    }

    public void onAdLoaded(String banner, AppnextAdCreativeType type) {
    }
}
