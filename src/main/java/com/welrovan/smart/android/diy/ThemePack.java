package com.welrovan.smart.android.diy;

import android.content.ComponentName;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;

import org.xmlpull.v1.XmlPullParser;

import java.util.HashMap;
import java.util.Map;

/**
 * A theme read from a package's "theme" xml, in the format LockPack reads: tags with a name and a
 * value. icon maps a component ("pkg/cls") or a package to a drawable, drawable names a drawable,
 * color holds a "#" colour, wallpaper and font give the wallpaper drawable and the label font asset.
 * An empty pack (no package) has no resources and answers every lookup with its default.
 */
public class ThemePack {
    public static final String THEME = "theme";
    public String wallpaper;
    private final Map<String, String> icons = new HashMap<>();
    private final Map<String, String> drawables = new HashMap<>();
    private final Map<String, Integer> colors = new HashMap<>();
    private Resources resources;
    private String packageName;
    private Typeface labelTypeface;

    public ThemePack() {
    }

    ThemePack(Context context, String packageName) {
        this.packageName = packageName;
        try {
            resources = context.getPackageManager().getResourcesForApplication(packageName);
        } catch (Exception e) {
            return;
        }
        String font = null;
        XmlPullParser parser = ThemeProvider.getXml(context, packageName, THEME);
        try {
            while (parser != null && parser.next() != XmlPullParser.END_DOCUMENT) {
                if (parser.getEventType() != XmlPullParser.START_TAG) continue;
                String name = parser.getAttributeValue(null, "name");
                String value = parser.getAttributeValue(null, "value");
                switch (parser.getName()) {
                    case "icon":
                        icons.put(name, value);
                        break;
                    case "drawable":
                        drawables.put(name, value);
                        break;
                    case "color":
                        if (value != null && value.startsWith("#")) colors.put(name, Color.parseColor(value));
                        break;
                    case "wallpaper":
                        wallpaper = value;
                        break;
                    case "font":
                        font = value;
                        break;
                }
            }
        } catch (Exception ignored) {
        }
        if (font != null) {
            try {
                labelTypeface = Typeface.createFromAsset(resources.getAssets(), font);
            } catch (Exception ignored) {
            }
        }
    }

    public Resources getResourcesOrNull() {
        return resources;
    }

    public String getPackageName() {
        return packageName;
    }

    public Bitmap getWallpaperBitmap() {
        int id = identifier(wallpaper);
        return id == 0 ? null : BitmapFactory.decodeResource(resources, id);
    }

    /**
     * The pack's icon for the component, looked up by component and then by package; null when the
     * pack has none, so the caller keeps the original icon.
     */
    public Bitmap getIcon(Bitmap original, ComponentName componentName) {
        String name = icons.get(componentName.flattenToShortString());
        if (name == null) name = icons.get(componentName.getPackageName());
        int id = identifier(name);
        if (id == 0) return null;
        Bitmap icon = BitmapFactory.decodeResource(resources, id);
        if (icon == null || original == null) return icon;
        return Bitmap.createScaledBitmap(icon, original.getWidth(), original.getHeight(), true);
    }

    public Drawable loadDrawable(String key) {
        int id = identifier(drawables.get(key));
        return id == 0 ? null : resources.getDrawable(id, null);
    }

    public int getColor(String name, int defaultColor) {
        Integer color = colors.get(name);
        return color == null ? defaultColor : color;
    }

    public Typeface getLabelTypeface() {
        return labelTypeface;
    }

    private int identifier(String drawableName) {
        if (resources == null || drawableName == null) return 0;
        return resources.getIdentifier(drawableName, "drawable", packageName);
    }
}
