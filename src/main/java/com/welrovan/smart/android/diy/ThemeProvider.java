package com.welrovan.smart.android.diy;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;

import org.xmlpull.v1.XmlPullParser;

import java.util.HashMap;
import java.util.Map;

/**
 * Reads theme packs out of installed packages' resources, keeping the packs it loaded.
 */
public class ThemeProvider {
    private static final Map<String, ThemePack> packs = new HashMap<>();

    /**
     * The package's xml resource of that name, or null when the package or the resource is missing.
     */
    public static XmlPullParser getXml(Context context, String packageName, String name) {
        try {
            Resources res = context.getPackageManager().getResourcesForApplication(packageName);
            int id = res.getIdentifier(name, "xml", packageName);
            return id == 0 ? null : res.getXml(id);
        } catch (Exception e) {
            return null;
        }
    }

    public static synchronized ThemePack loadAndGetIconPack(Context context, String packageName) {
        ThemePack pack = packs.get(packageName);
        if (pack == null) {
            pack = new ThemePack(context, packageName);
            packs.put(packageName, pack);
        }
        return pack;
    }

    public static Bitmap getWallpaperOfPackage(Activity activity, String packageName) {
        return loadAndGetIconPack(activity, packageName).getWallpaperBitmap();
    }

    public static synchronized void reset() {
        packs.clear();
    }
}
