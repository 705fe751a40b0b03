/*
 * Loads lock-screen styling from an installed theme package and serves it as typefaces, colors,
 * drawables and bitmaps. loadAndGetLockPack keeps at most one parsed pack in a static map, so
 * asking for a different package discards the previous one. The private constructor resolves the
 * package's Resources and runs load, which parses the pack's lockscreen XML into name-to-value
 * maps and font typefaces. Later lookups resolve the stored resource names against those Resources
 * on each call. When the package can't be resolved or parsing aborts, the maps stay empty and
 * lookups fall back to null or the caller's default.
 */
package com.welrovan.smart.android.diy;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import com.android.gallery3d.common.Utils;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;

public class LockPack {

    /**
     * Cache keyed by package name. loadAndGetLockPack clears it before adding a new entry, so
     * through that path it holds at most one pack.
     */
    private static Map<String, LockPack> lockPacks = new HashMap<>();
    /**
     * Maps a lock-screen key to a drawable resource name in the pack. load fills it and loadBitmap
     * reads it.
     */
    private final Map<String, String> mBitmapsMap = new HashMap<>();
    /**
     * Maps a key to a drawable resource name for loadDrawable. load fills it in the same way as
     * the bitmap map.
     */
    private final Map<String, String> mDrawableMaps = new HashMap<>();
    /**
     * Holds colors already parsed to ints by load, so getColor does no parsing.
     */
    private final Map<String, Integer> mColorsMap = new HashMap<>();
    /**
     * Resources of the theme package. If the package isn't installed, this holds the host app's
     * own Resources and nothing is loaded.
     */
    private Resources mResources;
    private String packageName;
    private Typeface mTimeTypeface;
    private Typeface mDateTypeface;
    public static final String LOCKSCREEN = "lockscreen";

    private LockPack(Context context, String packageName) {
        mBitmapsMap.clear();
        this.packageName = packageName;
        try {
            mResources = getResources(context, packageName);
        } catch (PackageManager.NameNotFoundException e) {
            // Falls back to the host app's resources and returns before load, leaving all maps
            // empty and both typefaces null.
            mResources = context.getResources();
            return;
        }
        // Any exception thrown out of load, such as from the XML parser itself, is swallowed here.
        // Because load copies its results into the maps only at its end, such a failure leaves the
        // pack empty.
        try {
            mDrawableMaps.clear();
            mBitmapsMap.clear();
            mColorsMap.clear();
            load(context, this, packageName);
        } catch (Exception ignored) {
        }
    }

    private static LockPack getLockPack(String packName) {
        return lockPacks.get(packName);
    }

    /**
     * Returns the cached pack for packName and parses it only on a cache miss. An empty name
     * returns null without touching the cache. Example: with pack A cached, a call for A returns
     * the same object, while a call for B clears A and builds B.
     */
    public static LockPack loadAndGetLockPack(Context context, String packName) {
        if ("".equals(packName)) {
            return null;
        }
        if (!lockPacks.containsKey(packName)) {
            lockPacks.clear();
            loadLockPack(context, packName);
        }
        return getLockPack(packName);
    }

    private static void loadLockPack(Context context, String packName) {
        if ("".equals(packName)) {
            lockPacks.put("", null);
            return;
        }
        // The constructor never returns null, so a non-empty name always caches a pack, even when
        // that pack is empty.
        LockPack lockPack = new LockPack(context, packName);
        lockPacks.put(packName, lockPack);
    }

    private Resources getResources(Context context, String packageName) throws PackageManager.NameNotFoundException {
        return context.getPackageManager().getResourcesForApplication(packageName);
    }

    /**
     * Decodes the bitmap fresh from the pack on every call; nothing is cached. Returns null when
     * the key is absent or decoding fails.
     */
    public Bitmap loadBitmap(String name) {
        try {
            if (mBitmapsMap.containsKey(name)) {
                return getBitmap(mBitmapsMap.get(name));
            }
        } catch (Exception ignored) {
        }
        return null;
    }

    /**
     * Falls back to defaultDrawableID, a resource of the caller's app, when the key is unknown or
     * the pack lacks that drawable.
     */
    public void setImageDrawable(ImageView imageView, String name, int defaultDrawableID) {
        Drawable d = loadDrawable(name);
        if (d != null) {
            imageView.setImageDrawable(d);
        } else {
            imageView.setImageResource(defaultDrawableID);
        }
    }

    /**
     * Returns the color parsed from the pack's XML under name, or defaultColor when that key was
     * not present.
     */
    public int getColor(String name, int defaultColor) {
        if (mColorsMap.containsKey(name)) {
            try {
                return mColorsMap.get(name);
            } catch (Exception ignored) {
            }
        }
        return defaultColor;
    }

    /**
     * Resolves bitmapName as a drawable in the pack's package and decodes its raw bytes. An
     * identifier of 0 (not found) or any failure gives null, and the finally block closes the
     * stream.
     */
    private Bitmap getBitmap(String bitmapName) {
        InputStream inputStream = null;
        Bitmap bitmap;
        try {
            int resId = mResources.getIdentifier(bitmapName, "drawable", packageName);
            if (resId == 0) {
                return null;
            } else {
                inputStream = mResources.openRawResource(resId);
                bitmap = BitmapFactory.decodeStream(inputStream);
            }
        } catch (Exception e) {
            bitmap = null;
        } finally {
            Utils.closeSilently(inputStream);
        }
        return bitmap;
    }

    /**
     * Same lookup as getBitmap, but returns a Drawable from the pack's Resources. A null name, an
     * unknown name or a failure gives null.
     */
    private Drawable getDrawable(String drawableName) {
        if (drawableName == null) return null;
        Drawable icon;
        try {
            int resId = mResources.getIdentifier(drawableName, "drawable", packageName);
            if (resId == 0) {
                return null;
            } else {
                icon = mResources.getDrawable(resId);
            }
        } catch (Exception e) {
            icon = null;
        }
        return icon;
    }

    public Drawable loadDrawable(String key) {
        if (mDrawableMaps.containsKey(key)) {

            return getDrawable(mDrawableMaps.get(key));
        }
        return null;
    }

    /**
     * Each start tag maps to one action: time and date record a font asset path, color stores a
     * parsed color, and bitmap and drawable store a name-to-resource-name pair. An exception on
     * one tag is ignored so the rest of the document still loads. Results go into local maps and
     * are copied with putAll only after the loop, so within one document a later duplicate name
     * replaces an earlier one.
     */
    public static void load(Context context, LockPack lockPack, String packageName) throws Exception {
        Map<String, String> bitmapResources = new HashMap<>();
        Map<String, Integer> colorsHashMap = new HashMap<>();
        Map<String, String> drawablesResources = new HashMap<>();
        // Read the lockscreen xml of the pack
        XmlPullParser parser = ThemeProvider.getXml(context, packageName, LOCKSCREEN);
        int eventType;
        int id;
        String resName;
        String value;
        String name;
        String timeFont = null;
        String dateFont = null;

        // A null parser means there is no lockscreen XML, so the loop is skipped and the pack gets
        // no entries.
        while (parser != null) {
            eventType = parser.next();
            if (eventType == XmlPullParser.END_DOCUMENT) break;

            if (eventType != XmlPullParser.START_TAG) continue;

            String tag = parser.getName();
            try {

                // Turns the tag name into an id; any unknown tag gets -1 and matches no case
                // below.
                switch (tag) {
                    case "time":
                        id = 0;
                        break;
                    case "date":
                        id = 1;
                        break;
                    case "drawable":
                        id = 2;
                        break;
                    case "color":
                        id = 4;
                        break;
                    case "bitmap":
                        id = 3;
                        break;
                    default:
                        id = -1;
                }
                switch (id) {
                    case 0:
                        timeFont = parser.getAttributeValue(null, "font");
                        break;
                    case 1:
                        dateFont = parser.getAttributeValue(null, "font");
                        break;
                    case 4:
                        name = parser.getAttributeValue(null, "name");
                        value = parser.getAttributeValue(null, "value");
                        // Only values starting with # are accepted. For example, "#FF0000" stores
                        // opaque red, while a value without # is dropped. A missing value
                        // attribute throws here, and the catch skips that tag.
                        if (value.startsWith("#")) {
                            colorsHashMap.put(name, Color.parseColor(value));
                        }
                        break;
                    case 3:
                        resName = parser.getAttributeValue(null, "name");
                        value = parser.getAttributeValue(null, "value");
                        bitmapResources.put(resName, value);
                        break;
                    case 2:
                        name = parser.getAttributeValue(null, "name");
                        value = parser.getAttributeValue(null, "value");
                        drawablesResources.put(name, value);
                        break;
                }

            } catch (Exception ignored) {
            }
        }

        // Fonts are loaded from the pack's assets. A path that fails to load leaves the typeface
        // null.
        if (timeFont != null) {
            try {
                lockPack.mTimeTypeface = Typeface.createFromAsset(lockPack.mResources.getAssets(), timeFont);
            } catch (Exception ignored) {
            }
        }
        if (dateFont != null) {
            // When both tags name the same asset, the date reuses the time Typeface instead of
            // loading a second one. If the time load failed, the date typeface is then null too.
            if (timeFont != null && dateFont.equals(timeFont)) {
                lockPack.mDateTypeface = lockPack.mTimeTypeface;
            } else {
                try {
                    lockPack.mDateTypeface = Typeface.createFromAsset(lockPack.mResources.getAssets(), dateFont);
                } catch (Exception ignored) {
                }
            }
        }
        lockPack.mDrawableMaps.putAll(drawablesResources);
        lockPack.mColorsMap.putAll(colorsHashMap);
        lockPack.mBitmapsMap.putAll(bitmapResources);

    }

    /**
     * Null when no date tag declared a font or that font couldn't be loaded; the same holds for
     * getTimeTypeface.
     */
    public Typeface getDateTypeface() {
        return mDateTypeface;
    }

    public Typeface getTimeTypeface() {
        return mTimeTypeface;
    }
}
