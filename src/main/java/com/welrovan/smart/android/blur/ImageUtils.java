package com.welrovan.smart.android.blur;

import android.app.WallpaperManager;
import android.content.Context;
import android.graphics.Bitmap;

/**
 * Remembers which system wallpaper the launcher set, so a wallpaper changed elsewhere can be told
 * apart from the theme's.
 */
public class ImageUtils {
    public static void setWallpaperId(Context context, Bitmap bitmap) {
        int id = WallpaperManager.getInstance(context).getWallpaperId(WallpaperManager.FLAG_SYSTEM);
        context.getSharedPreferences("wallpaper", Context.MODE_PRIVATE).edit()
                .putInt("wallpaper_id", id)
                .putInt("wallpaper_generation", bitmap.getGenerationId())
                .apply();
    }

}
