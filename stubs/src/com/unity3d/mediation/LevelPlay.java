// Stand-in for Unity LevelPlay (ad service): init succeeds, loads report success on the main thread, a shown ad closes at once, a banner is a plain view.
package com.unity3d.mediation;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class LevelPlay {
    public enum AdFormat {BANNER, INTERSTITIAL}

    public static void init(Context context, LevelPlayInitRequest request, LevelPlayInitListener listener) {
        new Handler(Looper.getMainLooper()).post(() -> listener.onInitSuccess(new LevelPlayConfiguration()));
    }
}
