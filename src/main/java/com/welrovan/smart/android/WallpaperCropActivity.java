package com.welrovan.smart.android;

import android.content.res.Resources;
import android.graphics.Point;
import android.view.WindowManager;

public class WallpaperCropActivity {
    /**
     * The wallpaper is as high as the screen's long side and twice its short side wide, so it can
     * scroll behind the home screen.
     */
    public static Point getDefaultWallpaperSize(Resources res, WindowManager windowManager) {
        Point size = new Point();
        windowManager.getDefaultDisplay().getRealSize(size);
        int maxDim = Math.max(size.x, size.y);
        int minDim = Math.min(size.x, size.y);
        return new Point(2 * minDim, maxDim);
    }
}
