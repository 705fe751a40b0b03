/*
 * Holds the applied theme as one process-wide instance: the icon ThemePack, the matching LockPack,
 * the package name they came from, and the Context passed to the last loadTheme. loadTheme is the
 * one place that swaps these, and it skips the work when the requested package is already current.
 * init, resetNinit, resetToDefault and reset all go through it, using the package saved in
 * AppSettings or the app's own package. Static helpers scale a Bitmap to the real screen size,
 * install it through WallpaperManager and can derive a notification background color from it.
 * Other methods read icons, typefaces and wallpaper from the loaded pack, with fallbacks when it
 * has no resources.
 */
package com.welrovan.smart.android.diy;

import android.app.Activity;
import android.app.WallpaperManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.media.ThumbnailUtils;
import android.os.Build;
import android.util.Log;
import android.view.WindowManager;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.palette.graphics.Palette;

import com.android.gallery3d.common.Utils;
import com.welrovan.smart.android.ApplyThemeActivity;
import com.welrovan.smart.android.Launcher;
import com.welrovan.smart.android.LauncherAppState;
import com.welrovan.smart.android.WallpaperCropActivity;
import com.welrovan.smart.android.blur.ImageUtils;
import com.welrovan.smart.android.screenlock.locker.INotificationController;
import com.welrovan.smart.android.settings.AppSettings;
import com.welrovan.smart.android.settings.LockSetting;
import com.welrovan.smart.android.settings.ThemeSettings;

import java.io.InputStream;

public class ThemeHelper {
    /**
     * Preference keys for the saved wallpaper size, written by updateWallpaperDimensions and read
     * by suggestWallpaperDimension.
     */
    public static final String WALLPAPER_WIDTH_KEY = "wallpaper.width";
    public static final String WALLPAPER_HEIGHT_KEY = "wallpaper.height";
    private final static ThemeHelper instance = new ThemeHelper();
    /**
     * Starts as an empty ThemePack. loadTheme can replace it with null, and getTheme then creates
     * an empty one again.
     */
    private ThemePack themePack = new ThemePack();
    /**
     * Package whose theme is loaded, or null after a reset. loadTheme records it even when loading
     * gave no usable resources, so later calls for that name skip reloading.
     */
    public String packagen = null;
    /**
     * Context from the most recent loadTheme call, used by getWallpaperDrawable and the
     * no-argument getLockPack.
     */
    private Context context;
    private LockPack mLockPack;

    /**
     * Returns without change for a null, finishing or destroyed activity or a null bitmap, and
     * swallows any exception. ThumbnailUtils.extractThumbnail scales the bitmap to cover the real
     * screen size, then center-crops it. Example: a 2000x2000 bitmap on a 1080x2400 screen is
     * scaled to 2400x2400 and keeps a centered 1080x2400 cut.
     */
    public static void setWallpaper(Activity activity, Bitmap bitmap) {
        InputStream stream = null;
        try {

            if (activity == null) return;
            if (activity.isFinishing() || activity.isDestroyed()) return;
            Point sceenSize = new Point();
            activity.getWindowManager().getDefaultDisplay().getRealSize(sceenSize);
            int screenHeight = sceenSize.y;
            int screenWidth = sceenSize.x;

            if (bitmap == null) return;
            stream = ThemeHelper.get().regenerateInputStream();

            final BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeStream(stream, null, options);
            bitmap = ThumbnailUtils.extractThumbnail(bitmap, screenWidth, screenHeight);
            WallpaperManager wallpaperManager = WallpaperManager.getInstance(activity);
            wallpaperManager.setBitmap(bitmap);
            wallpaperManager.suggestDesiredDimensions(screenWidth, screenHeight);
            // Only on Lollipop and above, and only for ApplyThemeActivity or Launcher, the
            // wallpaper's dominant Palette color becomes the notification background.
            // INotificationController.backgroundColor is used when no swatch is found.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                if (activity instanceof ApplyThemeActivity || activity instanceof Launcher) {
                    Palette.Builder builder = Palette.from(bitmap);
                    int backgroundDefaultColor = builder.generate().getDominantColor(INotificationController.backgroundColor);
                    LockSetting.get().setNotificationBackgroundColor(backgroundDefaultColor);
                }
            }
            ImageUtils.setWallpaperId(activity.getApplicationContext(), bitmap);

        } catch (Exception ignored) {

        } finally {
            Utils.closeSilently(stream);
        }
    }

    /**
     * Same steps as setWallpaper, but failures are logged and runnable runs from finally. The
     * callback therefore fires on every path through this method, including the early returns for
     * a null activity or bitmap, so runnable must be non-null.
     */
    public static void setWallpaperInBack(Activity activity, Bitmap bitmap, Runnable runnable) {
        InputStream stream = null;
        try {
            if (activity == null) return;
            if (activity.isFinishing() || activity.isDestroyed()) return;
            Point sceenSize = new Point();
            activity.getWindowManager().getDefaultDisplay().getRealSize(sceenSize);
            int screenHeight = sceenSize.y;
            int screenWidth = sceenSize.x;

            if (bitmap == null) return;
            stream = ThemeHelper.get().regenerateInputStream();

            final BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeStream(stream, null, options);
            bitmap = ThumbnailUtils.extractThumbnail(bitmap, screenWidth, screenHeight);
            WallpaperManager wallpaperManager = WallpaperManager.getInstance(activity);
            wallpaperManager.setBitmap(bitmap);
            wallpaperManager.suggestDesiredDimensions(screenWidth, screenHeight);
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                if (activity instanceof ApplyThemeActivity || activity instanceof Launcher) {
                    Palette.Builder builder = Palette.from(bitmap);
                    int backgroundDefaultColor = builder.generate().getDominantColor(INotificationController.backgroundColor);
                    LockSetting.get().setNotificationBackgroundColor(backgroundDefaultColor);
                }
            }
            ImageUtils.setWallpaperId(activity.getApplicationContext(), bitmap);

        } catch (Exception e) {
            Log.e("TAG", "Cannot set image as wallpaper", e);
        } finally {
            Utils.closeSilently(stream);
            runnable.run();
        }
    }

    /**
     * Fetches the wallpaper of packName through ThemeProvider; a null name returns before anything
     * else happens.
     */
    public static void setWallpaper(Activity activity, String packName) {
        if (packName == null) return;
        setWallpaper(activity, ThemeProvider.getWallpaperOfPackage(activity, packName));
    }

    public static void setWallpaperInBack(Activity activity, String packName, Runnable runnable) {
        if (packName == null) return;
        // A null packName returns before this overload is reached, so in that case runnable does
        // not run.
        setWallpaperInBack(activity, ThemeProvider.getWallpaperOfPackage(activity, packName), runnable);

    }

    /**
     * Saves width and height, or removes both keys when either is 0 so the default size applies.
     * It commits before suggestWallpaperDimension reads the same preferences back.
     */
    protected static void updateWallpaperDimensions(Activity activity, WallpaperManager manager, int width, int height) {
        SharedPreferences sp = activity.getSharedPreferences(
                LauncherAppState.getSharedPreferencesKey(), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        if (width != 0 && height != 0) {
            editor.putInt(WALLPAPER_WIDTH_KEY, width);
            editor.putInt(WALLPAPER_HEIGHT_KEY, height);
        } else {
            editor.remove(WALLPAPER_WIDTH_KEY);
            editor.remove(WALLPAPER_HEIGHT_KEY);
        }
        editor.commit();
        suggestWallpaperDimension(activity.getResources(), sp, activity.getWindowManager(), manager);
    }

    /**
     * Uses the saved size, or WallpaperCropActivity's default for a missing key, and calls
     * suggestDesiredDimensions only when that size differs from the manager's current minimum.
     * Example: with no saved keys and a default of 2160x1920, it suggests 2160x1920 unless the
     * manager already reports exactly that.
     */
    public static void suggestWallpaperDimension(Resources res, SharedPreferences sharedPrefs,
                                                 WindowManager windowManager, WallpaperManager wallpaperManager) {
        Point defaultWallpaperSize = WallpaperCropActivity.getDefaultWallpaperSize(res,
                windowManager);

        int width = sharedPrefs.getInt(WALLPAPER_WIDTH_KEY, defaultWallpaperSize.x);
        int height = sharedPrefs.getInt(WALLPAPER_HEIGHT_KEY, defaultWallpaperSize.y);
        if (width != wallpaperManager.getDesiredMinimumWidth() ||
                height != wallpaperManager.getDesiredMinimumHeight()) {
            wallpaperManager.suggestDesiredDimensions(width, height);
        }
    }

    private ThemeHelper() {

    }

    /**
     * Loads the icon pack saved in AppSettings. If that pack is already loaded, loadTheme returns
     * early and nothing is reloaded.
     */
    public static void init(Context context) {
        instance.loadTheme(context, AppSettings.get().getIconPack());
    }

    /**
     * Clears packagen and calls ThemeProvider.reset first, so loadTheme can't take its
     * already-loaded shortcut.
     */
    public static void resetNinit(Context context) {
        instance.reset();
        instance.loadTheme(context, AppSettings.get().getIconPack());
    }

    public static ThemeHelper get() {
        return instance;
    }

    public ThemePack getTheme() {
        if (themePack == null)
            themePack = new ThemePack();
        return themePack;
    }

    /**
     * True only when a theme is loaded and it is the pack currently saved in AppSettings. It is
     * false after a reset, or once the setting names another package.
     */
    public boolean isLoaded() {
        if (packagen == null) return false;
        return AppSettings.get().getIconPack().equals(packagen);
    }

    private void reset() {
        packagen = null;
        ThemeProvider.reset();
    }

    public boolean isLoaded(String packName) {
        return packagen != null && packagen.equals(packName);
    }

    /**
     * packageName must be non-null, because isEmpty is called on it. An empty name returns false
     * and only updates the saved context. An already-loaded name returns true with no reload.
     * Otherwise the method loads the icon pack, passes it to ThemeSettings, fetches the lock pack
     * for the same package, and records the name.
     */
    public boolean loadTheme(Context context, String packageName) {
        this.context = context;
        if (packageName.isEmpty())
            return false;
        if (isLoaded(packageName))
            return true;

        themePack = ThemeProvider.loadAndGetIconPack(context, packageName);
        ThemeSettings.init(context, themePack);
        mLockPack = LockPack.loadAndGetLockPack(context, packageName);
        packagen = packageName;
        // True only when the icon pack exists and has resources, although packagen has already
        // been set in either case.
        return !(themePack == null || themePack.getResourcesOrNull() == null);
    }

    public Typeface getTypeface() {
        if (themePack == null)
            return null;
        return themePack.getLabelTypeface();
    }

    /**
     * Returns a solid blue ColorDrawable when the theme has no resources. Otherwise it wraps the
     * pack's wallpaper bitmap using the context saved by loadTheme.
     */
    public Drawable getWallpaperDrawable() {
        Drawable wall = new ColorDrawable(Color.BLUE);
        if (getTheme().getResourcesOrNull() != null)
            wall = new BitmapDrawable(context.getResources(), getTheme().getWallpaperBitmap());
        return wall;
    }

    /**
     * Opens a fresh stream on the theme's wallpaper drawable resource. It returns null when no
     * resource matches the name or anything fails, including a theme without resources. The caller
     * owns the stream and must close it, as setWallpaper does.
     */
    public InputStream regenerateInputStream() {
        InputStream stream = null;
        Resources resources = getTheme().getResourcesOrNull();
        try {
            int identifier = resources.getIdentifier(getTheme().wallpaper, "drawable", getTheme().getPackageName());
            if (identifier != 0) stream = resources.openRawResource(identifier);
        } catch (Exception ignored) {
        }
        return stream;
    }

    public Bitmap getThemeWallpaper() {
        if (getTheme().getResourcesOrNull() != null)
            return getTheme().getWallpaperBitmap();

        return null;
    }

    /**
     * Loads lazily for the saved icon pack with the given context. After that, the stored pack is
     * returned whichever context is passed.
     */
    public LockPack getLockPack(Context context) {
        if (mLockPack == null)
            mLockPack = LockPack.loadAndGetLockPack(context, AppSettings.get().getIconPack());
        return mLockPack;
    }

    /**
     * Loads lazily only when LauncherAppState reports a context, and then uses the context saved
     * by loadTheme. Otherwise it returns whatever is stored, which may be null.
     */
    public LockPack getLockPack() {
        if (mLockPack == null) {
            if (LauncherAppState.getInstance().getContext() != null) {
                String packName = AppSettings.get().getIconPack();
                mLockPack = LockPack.loadAndGetLockPack(context, packName);
            }
        }
        return mLockPack;
    }

    /**
     * Asks the theme for a replacement icon for componentName. The given icon is kept when there
     * is no theme or no match.
     */
    public Bitmap load(Bitmap icon, ComponentName componentName) {
        if (themePack != null) {
            Bitmap bitmap = themePack.getIcon(icon, componentName);
            if (bitmap != null)
                return bitmap;
        }
        return icon;
    }

    /**
     * The theme's "all_apps" drawable, or null when no theme is loaded.
     */
    public Drawable getAllAppsIcon() {
        return themePack != null ? themePack.loadDrawable("all_apps") : null;
    }

    /**
     * Points AppSettings at this app's own package and loads it. loadTheme returns true when that
     * package is already loaded, so the three broadcasts also go out when nothing changed. One is
     * sent in-process through LocalBroadcastManager; the other two are system broadcasts limited
     * to this app by setPackage.
     */
    public static void resetToDefault(Context context) {
        if (context == null) return;
        String packName = context.getPackageName();
        AppSettings.get().setIconPack(packName);
        if (ThemeHelper.get().loadTheme(context, packName)) {
            LocalBroadcastManager
                    .getInstance(context.getApplicationContext())
                    .sendBroadcast(new Intent("com.welrovan.smart.android.action.THEME_RESET"));
            context.sendBroadcast(new Intent("com.welrovan.smart.android.intent.action.THEME_CHANGED")
                    .setPackage(context.getPackageName()));
            context.sendBroadcast(new Intent("com.welrovan.smart.android.action.ACTION_RELOAD_LOCK")
                    .setPackage(context.getPackageName()));
        }
    }

    /**
     * Clears packagen to force a reload of the saved icon pack, and broadcasts only when that
     * succeeds. Both broadcasts are addressed to this app.
     */
    public void reset(Context context) {
        // LockPack keeps its own cache by package, so reloading the same name here reuses the
        // parsed lock pack instead of reading its XML again.
        if (context == null) return;
        packagen = null;
        String packName = AppSettings.get().getIconPack();
        if (loadTheme(context, packName)) {
            context.sendBroadcast(new Intent("com.welrovan.smart.android.intent.action.THEME_CHANGED")
                    .setPackage(context.getPackageName()));
            context.sendBroadcast(new Intent("com.welrovan.smart.android.action.ACTION_RELOAD_LOCK")
                    .setPackage(context.getPackageName()));
        }
    }

    /**
     * Does nothing when Tool.isPackageInstalled reports packName as absent. Otherwise it opens
     * ApplyThemeActivity with the name in the "package" extra. FLAG_ACTIVITY_CLEAR_TOP closes any
     * activities above an existing instance in the task.
     */
    public static void setPackage(Activity activity, String packName) {
        if (!Tool.isPackageInstalled(packName, activity.getPackageManager()))
            return;
        activity.startActivity(new Intent(activity, ApplyThemeActivity.class)
                .putExtra("package", packName)
                .setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
    }
}
