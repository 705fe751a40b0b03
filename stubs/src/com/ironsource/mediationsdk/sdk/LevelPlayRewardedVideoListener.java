// Stand-in for the IronSource SDK (ad service): a rewarded video is always available; showing it opens, rewards and closes at once.
package com.ironsource.mediationsdk.sdk;

import com.ironsource.mediationsdk.adunit.adapter.utility.AdInfo;
import com.ironsource.mediationsdk.logger.IronSourceError;
import com.ironsource.mediationsdk.model.Placement;

public interface LevelPlayRewardedVideoListener {
    void onAdOpened(AdInfo adInfo);

    void onAdClosed(AdInfo adInfo);

    void onAdShowFailed(IronSourceError error, AdInfo adInfo);

    void onAdRewarded(Placement placement, AdInfo adInfo);

    void onAdClicked(Placement placement, AdInfo adInfo);

    void onAdAvailable(AdInfo adInfo);

    void onAdUnavailable();
}
