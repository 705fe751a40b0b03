// Stand-in for the Taboola SDK (content recommendation service): the feed unit is a plain view.
package com.taboola.android;

import android.content.Context;

import com.taboola.android.listeners.TBLClassicListener;

public class TBLClassicPage {
    TBLClassicPage(String pageUrl, String pageType) {
    }

    public void setTargetType(String targetType) {
    }

    public TBLClassicUnit build(Context context, String placement, String mode, int pageType, TBLClassicListener listener) {
        return new TBLClassicUnit(context, listener);
    }
}
