// Stand-in for the coverflow library's Utils (not served): dp to px.
package me.crosswall.lib.coverflow.core;

import android.content.res.Resources;

public class Utils {
    public static int dpToPx(Resources res, int dp) {
        return Math.round(dp * res.getDisplayMetrics().density);
    }
}
