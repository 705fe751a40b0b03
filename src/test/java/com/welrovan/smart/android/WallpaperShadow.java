/*
 * Robolectric shadow for WallpaperManager that gives every caller one shared manager and keeps the
 * last bitmap set in a static field. getWallpaperId derives its answer from that bitmap, so a
 * caller can see that a new wallpaper arrived.
 */
package com.welrovan.smart.android;

import android.app.WallpaperManager;
import android.content.Context;
import android.graphics.Bitmap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;

/**
 * Robolectric 4.18.1's own WallpaperManager shadow can't load on SDK 35 (it names an SDK 36
 * class); this one keeps the wallpaper that was set.
 */
@Implements(WallpaperManager.class)
public class WallpaperShadow {
    static Bitmap bitmap;
    private static WallpaperManager instance;

    @Implementation
    protected void __constructor__(Object service, Context context, Object handler) {
    }

    @Implementation
    protected static WallpaperManager getInstance(Context context) {
        if (instance == null) {
            instance = ReflectionHelpers.callConstructor(WallpaperManager.class);
        }
        return instance;
    }

    @Implementation
    protected void setBitmap(Bitmap wallpaper) {
        bitmap = wallpaper;
    }

    @Implementation
    protected int getWallpaperId(int which) {
        // Every which value gets the same answer: 0 before any bitmap is set or after a null one,
        // else that bitmap's generation id.
        return bitmap == null ? 0 : bitmap.getGenerationId();
    }

    @Implementation
    protected void suggestDesiredDimensions(int width, int height) {
    }
}
