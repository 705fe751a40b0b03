/*
 * Builds and orders theme entries for themes found on the device. The app's own theme and external
 * theme packages are each read from a bundled theme.json asset. Fixed fields such as id, version,
 * time, package name and store link are then written over the parsed values before
 * ThemeEntity.fromJson turns the object into an entity. Lookups by package scan the list returned
 * by ProUtils, and sortLocalThemes supplies the order used for the local list.
 */
package com.welrovan.smart.android.theme.utils;

import android.content.Context;
import android.content.res.AssetManager;
import android.os.Build;

import com.welrovan.smart.android.theme.api.db.ThemeEntity;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.Collator;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class LocalThemeManager {
    private LocalThemeManager(){
        throw new IllegalStateException("Can't create object");
    }

    /**
     * Linear scan that returns the first entry whose package matches exactly, or null when none
     * does.
     */
    public static ThemeEntity getInstalledThemesByPackageInBg(Context context, String packageName) {
        for (ThemeEntity theme : ProUtils.INSTANCE.getInstalledThemesInBackground(context)) {
            if (theme.getPackageName().equals(packageName)) return theme;
        }
        return null;
    }

    public static List<ThemeEntity> getInstalledInBg(Context context) {
        return ProUtils.INSTANCE.getInstalledThemesInBackground(context);
    }

    /**
     * Keys are checked in priority order: the launcher package goes first, then the caller's own
     * package goes last, then applied themes go after non-applied ones, then install time and
     * finally package name. The launcher test runs first, so launcher versus own package gives -1
     * and the launcher stays ahead.
     */
    static Comparator<ThemeEntity> sortLocalThemes(final String appliedPackage, final String ownPackage) throws IllegalArgumentException {
        final Collator c = Collator.getInstance();
        return (o1, o2) -> {
            if (o1.getPackageName().equals(ThemeUtils.LAUNCHER_PACKAGE_) && !o2.getPackageName().equals(ThemeUtils.LAUNCHER_PACKAGE_))
                return -1;
            else if (!o1.getPackageName().equals(ThemeUtils.LAUNCHER_PACKAGE_) && o2.getPackageName().equals(ThemeUtils.LAUNCHER_PACKAGE_))
                return 1;
            else if (o1.getPackageName().equals(ownPackage) && !o2.getPackageName().equals(ownPackage))
                return 1;
            else if (!o1.getPackageName().equals(ownPackage) && o2.getPackageName().equals(ownPackage))
                return -1;
            else if (o1.isApplied(appliedPackage) && !o2.isApplied(appliedPackage)) return 1;
            else if (!o1.isApplied(appliedPackage) && o2.isApplied(appliedPackage)) return -1;
            else {
                // A positive difference means o1 is older, so it sorts first and times ascend; for
                // example times 100 and 200 give 100 then 200.
                long result = o2.getTime() - o1.getTime();
                if (result > 0) return -1;
                else if (result < 0) return 1;
                else return c.compare(o2.getPackageName(), o1.getPackageName());
            }
        };
    }

    public static ThemeEntity getMyTheme(Context context) {
        try {
            JSONObject item;
            try {
                String myTheme = readAssetFile(context.getAssets());
                item = new JSONObject(myTheme);
            } catch (Exception e) {
                e.printStackTrace();
                item = new JSONObject();
            }

            // These puts run after parsing, so they always override any same-named keys in the
            // asset.
            item.put("id", 0);
            item.put("version", ThemeUtils.get().getVersionCode(context, context.getPackageName()));
            item.put("name", "Default Theme");
            item.put("time", System.currentTimeMillis());
            item.put("packageName", context.getPackageName());
            item.put("downloads", 0);
            item.put("urlDownload", "https://play.google.com/store/apps/details?id=" + context.getPackageName());

            JSONArray tags = new JSONArray();
            item.put("tags", tags);

            // Any failure here, including in fromJson, is swallowed and yields null.
            return ThemeEntity.fromJson(item, 0L, "");
        } catch (Exception e) {
            return null;
        }
    }

    public static ThemeEntity getExternalCMMTheme(Context context, String packageName, Long installedTime) {
        try {
            JSONObject item;
            try {
                String cmmTheme = readAssetFile(context.getPackageManager().getResourcesForApplication(packageName).getAssets());
                item = new JSONObject(cmmTheme);
                // This return leaves the method directly, so a theme needing a newer SDK gives
                // null instead of taking the empty-object fallback.
                if (item.has("min_sdk") && item.getInt("min_sdk") > Build.VERSION.SDK_INT)
                    return null;
            } catch (Exception e) {
                e.printStackTrace();
                item = new JSONObject();
            }

            // Unlike the app's own theme, no name is set here, so the name can only come from the
            // asset.
            item.put("version", ThemeUtils.get().getVersionCode(context, packageName));
            item.put("id", -1);
            item.put("time", installedTime);
            item.put("packageName", packageName);
            item.put("downloads", 0);
            item.put("urlDownload", "https://play.google.com/store/apps/details?id=" + packageName);

            JSONArray tags = new JSONArray();
            item.put("tags", tags);

            return ThemeEntity.fromJson(item, -1L, packageName);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Opens theme.json at the asset root and rejoins its lines with '\n', so the result always
     * ends in a newline when the file has any lines.
     */
    public static String readAssetFile(AssetManager assetManager) throws IOException {
        InputStream input = assetManager.open("theme.json");
        StringBuilder buf = new StringBuilder();
        BufferedReader in =
                new BufferedReader(new InputStreamReader(input));
        String str;
        while ((str = in.readLine()) != null) {
            buf.append(str).append('\n');
        }
        in.close();
        return buf.toString();
    }
}
