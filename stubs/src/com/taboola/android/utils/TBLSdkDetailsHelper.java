// Stand-in for the Taboola SDK (content recommendation service): the feed unit is a plain view.
package com.taboola.android.utils;

import android.content.Context;

public class TBLSdkDetailsHelper {
    public static int getDisplayHeight(Context context) {
        return context.getResources().getDisplayMetrics().heightPixels;
    }
}
