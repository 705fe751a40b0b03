/*
 * Turns each app's activity icon into a square bitmap of the app_icon_size dimension and lets
 * ThemeHelper replace or adjust it for the current theme. The result is kept per component so
 * later views reuse it, and Launcher calls flush after the theme is loaded again so icons are
 * rebuilt under it.
 */
package com.welrovan.smart.android;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;

import com.welrovan.smart.android.diy.ThemeHelper;

import java.util.HashMap;
import java.util.Map;

/**
 * Icons by component, each passed through the applied theme once.
 */
public class IconCache {
    private final Context context;
    private final int size;
    private final Map<ComponentName, Bitmap> cache = new HashMap<>();

    public IconCache(Context context) {
        this.context = context;
        this.size = context.getResources().getDimensionPixelSize(R.dimen.app_icon_size);
    }

    public Bitmap getIcon(ShortcutInfo info) {
        // Keyed by component name, so two activities of one package each get their own entry.
        Bitmap icon = cache.get(info.componentName);
        if (icon == null) {
            icon = ThemeHelper.get().load(loadIcon(info.componentName), info.componentName);
            cache.put(info.componentName, icon);
        }
        return icon;
    }

    public void flush() {
        cache.clear();
    }

    private Bitmap loadIcon(ComponentName componentName) {
        Drawable drawable;
        try {
            drawable = context.getPackageManager().getActivityIcon(componentName);
        } catch (PackageManager.NameNotFoundException e) {
            // An activity that no longer resolves gets the system's default icon instead of
            // failing.
            drawable = context.getPackageManager().getDefaultActivityIcon();
        }
        // Drawing into a size-by-size ARGB bitmap gives every icon the same square dimensions,
        // whatever the drawable's own size.
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        drawable.setBounds(0, 0, size, size);
        drawable.draw(new Canvas(bitmap));
        return bitmap;
    }
}
