/*
 * Provides the shared helpers of a theme app that works with a companion launcher package. It
 * checks whether packages are installed and stores a queue package and a cached theme-source JSON
 * in a hidden folder, either on external storage or in the app cache. It starts share, store,
 * uninstall and apply intents, and sends unread-badge broadcasts. It also loads themes from
 * ThemesDatabase on the IO thread and hands results back on the main thread. When the local lookup
 * is empty and the network is up, it runs syncTheme and then queries again. The localJSONTemp
 * field is the only instance state, and get() exposes the single shared instance.
 */
package com.welrovan.smart.android.theme.utils;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.bumptech.glide.Glide;
import com.welrovan.smart.android.theme.R;
import com.welrovan.smart.android.theme.api.AppExecutors;
import com.welrovan.smart.android.theme.api.RequestService;
import com.welrovan.smart.android.theme.api.RequestServiceImpl;
import com.welrovan.smart.android.theme.api.db.ThemeEntity;
import com.welrovan.smart.android.theme.api.db.ThemesDatabase;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Eagerly created singleton; callers reach the instance methods through get() rather than
 * constructing new copies, so localJSONTemp is shared app-wide.
 */
public class ThemeUtils {
    static ThemeUtils _instance = new ThemeUtils();
    /**
     * In-memory copy of the last theme-sources JSON text. writeResponse and readResponse set it,
     * readResponse prefers it over the file, and nothing shown ever clears it.
     */
    private String localJSONTemp = null;

    /**
     * From API 33 the registration carries RECEIVER_NOT_EXPORTED, so only this app's own
     * broadcasts reach the receiver. Older releases take no flag and use the plain overload.
     */
    public static void register(BroadcastReceiver mReceiver, IntentFilter filter, Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(mReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            context.registerReceiver(mReceiver, filter);
        }
    }
    @SuppressLint("UnspecifiedRegisterReceiverFlag")
    public static void registerExported(BroadcastReceiver mReceiver, IntentFilter filter, Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(mReceiver, filter, Context.RECEIVER_EXPORTED);
        } else {
            context.registerReceiver(mReceiver, filter);
        }
    }
    public static final String LAUNCHER_PACKAGE = "com.welrovan.smart.android";
    /**
     * Non-final copy of the launcher package. The share text and the badge component in sendPref
     * read this one, so a runtime change affects them but not LAUNCHER_PACKAGE.
     */
    public static String LAUNCHER_PACKAGE_ = "com.welrovan.smart.android";
    public static final String CMM_SCHEME = "cmm_theme_resource";

    public static final String THEME_ACTION_CHANGE_REQUEST = "com.welrovan.smart.android.intent.action.THEME_CHANGE";
    /**
     * Suffix form of the change action, without the package prefix.
     */
    public static final String THEME_ACTION_CHANGE_REQUEST_ = ".intent.action.THEME_CHANGE";
    public static final String THEME_INTENT_PACKGE_CHANGED = "com.welrovan.smart.android.intent.action.PACKGE_CHANGED";
    public static final String THEME_ACTION_VIEW = "com.welrovan.smart.android.intent.action.VIEW_THEME";
    public static final String THEME_ACTION_APPLY = "com.welrovan.smart.android.intent.action.APPLY_THEME";

    /**
     * Returns true only when the launcher package exists and its application is enabled. Any
     * lookup failure, including NameNotFoundException, gives false.
     */
    public boolean isLauncherInstalled(Context c) {
        try {
            PackageInfo packageInfo = c.getPackageManager().getPackageInfo(LAUNCHER_PACKAGE, PackageManager.GET_META_DATA);
            return packageInfo != null && packageInfo.applicationInfo != null && packageInfo.applicationInfo.enabled;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Same check as isLauncherInstalled but for any package name; a disabled app counts as not
     * installed.
     */
    public boolean isInstalledPackage(Context c, String packName) {
        try {
            PackageInfo packageInfo = c.getPackageManager().getPackageInfo(packName, PackageManager.GET_META_DATA);
            return packageInfo != null && packageInfo.applicationInfo != null && packageInfo.applicationInfo.enabled;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Fire-and-forget: the installed-theme scan runs on the IO executor and nothing is returned to
     * the caller.
     */
    public void update(Context c) {
        AppExecutors.INSTANCE.executeOnIoThread(() -> ProUtils.INSTANCE.getInstalledThemesInBackground(c));
    }

    /**
     * Only reads on API below 30 with write-storage permission; otherwise it returns null at once.
     * A missing file, empty content, a read error or a JSON without "queue_package" all end in
     * null, the last because getString throws JSONException.
     */
    public String getQueuePackageCompat(Context c) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R && ContextCompat.checkSelfPermission(c, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            File file = getExternalFile(c);
            if (file.exists()) {
                // Starting from an empty string keeps isEmpty() valid when the read throws and the
                // value is never assigned.
                String jsonString = "";
                try {
                    jsonString = readFromFile(file);
                } catch (IOException e) {
                    e.printStackTrace();
                }

                try {
                    if (!jsonString.isEmpty()) {
                        JSONObject jObject = new JSONObject(jsonString);
                        return jObject.getString("queue_package");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            return null;
        } else {
            return null;
        }
    }

    /**
     * Reads the chosen icon pack from the private "app" preferences and defaults to the launcher
     * package when no key is stored. Null is returned only if the preference access throws.
     */
    public String getThemePackage(Context c) {
        try {
            SharedPreferences prefs = c.getSharedPreferences("app", Context.MODE_PRIVATE);
            return prefs.getString("pref_key__icon_pack", LAUNCHER_PACKAGE);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Merges rather than overwrites: the existing .theme JSON is parsed and only "queue_package"
     * is replaced. For example {"a":1} with "x" becomes {"a":1,"queue_package":"x"}, written with
     * one-space indentation. A corrupt file makes the JSONException skip the write without any
     * log.
     */
    public void addToQueueData(Context c, String packageName) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R && ContextCompat.checkSelfPermission(c, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            File file = getExternalFile(c);
            String jsonString = "";
            if (file.exists()) {
                try {
                    jsonString = readFromFile(file);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            try {
                JSONObject jObject = new JSONObject();
                if (!jsonString.isEmpty()) {
                    jObject = new JSONObject(jsonString);
                }
                jObject.put("queue_package", packageName);
                writeToFile(file, jObject.toString(1));
            } catch (JSONException e) {
            }
        }
    }

    /**
     * On API below 30 the folder sits at the external storage root, and from API 30 under the app
     * cache dir. The mkdirs result is ignored, so callers may get a path whose parent could not be
     * created.
     */
    private File getExternalFile(Context c) {
        File root;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            root = new File(Environment.getExternalStorageDirectory(), ".cmm_launcher");//API level < 30
        } else {
            root = new File(c.getCacheDir(), "/.cmm_launcher");//API level >= 30
        }
        if (!root.exists()) {
            root.mkdirs();
        }
        return new File(root, ".theme");
    }

    /**
     * Returns the cached text parsed fresh on each call. If that parse fails it falls through to
     * the file. The folder choice here also depends on permission, so API 29 without write
     * permission reads from the cache dir. Invalid file content stays in localJSONTemp and is
     * parsed again, and fails again, on the next call.
     */
    public JSONObject readResponse(Context c) {
        if (localJSONTemp != null) {
            try {
                return new JSONObject(localJSONTemp);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        File root;
        // Checking <= Q is the same bound as < R used by writeResponse, so both pick the same
        // folder while the permission state is unchanged.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.Q && ContextCompat.checkSelfPermission(c, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            root = new File(Environment.getExternalStorageDirectory(), ".cmm_launcher");
        } else {
            root = new File(c.getCacheDir(), ".cmm_launcher");
        }
        if (!root.exists()) {
            root.mkdirs();
        }
        File file = new File(root, ".theme_sources");
        if (file.exists()) {
            try {
                localJSONTemp = readFromFile(file);
                return new JSONObject(localJSONTemp);
            } catch (IOException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * Updates the memory copy before the file, so readResponse sees the new text even if the file
     * write fails. A null json leaves both untouched.
     */
    public void writeResponse(Context c, String json) {
        File root;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R && ContextCompat.checkSelfPermission(c, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            root = new File(Environment.getExternalStorageDirectory(), ".cmm_launcher");
        } else {
            root = new File(c.getCacheDir(), ".cmm_launcher");
        }
        if (!root.exists()) {
            root.mkdirs();
        }
        File file = new File(root, ".theme_sources");
        if (json != null) {
            localJSONTemp = json;
            writeToFile(file, json);
        }
    }

    /**
     * Encodes the text as UTF-8 and overwrites the file. For a ByteArrayInputStream, available()
     * equals the remaining byte count, so the whole string is copied in one read. IO errors are
     * printed, not thrown.
     */
    public void writeToFile(File file, String json) {
        try {
            final InputStream is = new ByteArrayInputStream(json.getBytes("UTF-8"));
            final OutputStream os = new FileOutputStream(file);
            byte buff[] = new byte[is.available()];
            is.read(buff);
            os.write(buff);
            is.close();
            os.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Tries the StringBuilder reader first and retries with the concatenating reader only on
     * OutOfMemoryError. Both return null for a missing file.
     */
    public String readFromFile(File file) throws IOException {
        try {
            return readFromFileCompat(file);
        } catch (OutOfMemoryError e) {
            return readFromFileNew(file);
        }
    }

    public String readFromFileCompat(File file) throws IOException {
        if (file.exists()) {
            StringBuilder text = new StringBuilder();
            // Lines are rejoined with '\n' and a trailing newline is added. "a\r\nb" therefore
            // comes back as "a\nb\n", which the JSON parsers here accept.
            BufferedReader br = new BufferedReader(new FileReader(file));
            String line;
            while ((line = br.readLine()) != null) {
                text.append(line);
                text.append('\n');
            }
            br.close();
            return text.toString();
        }
        return null;
    }

    public String readFromFileNew(File file) throws IOException {
        if (file.exists()) {
            String text = new String();
            BufferedReader br = new BufferedReader(new FileReader(file));
            String line;
            while ((line = br.readLine()) != null) {
                text += line + "\n";
            }
            br.close();
            return text;
        }
        return null;
    }

    public static void shareLauncherTheme(Activity context, String packag, String name) {
        try {
            // The message is the formatted share string with the theme name, followed by the raw
            // package name. Any failure, such as no app handling ACTION_SEND, is swallowed.
            context.startActivity(Intent.createChooser(getShareIntent(context, context.getString(R.string.share_launcher_theme3, name) + packag), context.getString(R.string.share_)));
        } catch (Exception e) {
        }
    }

    public static void shareLauncher(Activity context) {
        try {
            // The closing quote after the package appears to finish a quoted text begun in the
            // share_launcher string.
            context.startActivity(Intent.createChooser(getShareIntent(context, context.getString(R.string.share_launcher) + LAUNCHER_PACKAGE_ + "\""), context.getString(R.string.share_)));
        } catch (Exception e) {
        }
    }

    /**
     * Plain-text ACTION_SEND. The activity parameter is not used in building it.
     */
    private static Intent getShareIntent(Activity activity, String message) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, message);
        return intent;
    }

    /**
     * Tries the market: scheme first. If no store app handles it, the exception leads to the Play
     * Store web page for the same package.
     */
    public static void openMarketPackage(Activity context, String packag) {
        try {
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packag)));
        } catch (Exception e) {
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + packag)));
        }
    }

    /**
     * Falls back in three tiers: store app, then the theme's own URL when non-empty, then the
     * store web page. A toast appears only when the fallback tier throws, which includes a null
     * URL failing on isEmpty().
     */
    public static void openThemePage(final Activity activity, final ThemeEntity theme) {
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + theme.getPackageName())));
        } catch (Exception e) {
            try {
                if(!theme.getUrl().isEmpty()) {
                    activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(theme.getUrl())));
                } else {
                    activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + theme.getPackageName())));
                }
            } catch (Exception e2) {
                Toast.makeText(activity, "Can't launch play store app", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Builds a custom install dialog whose title names the model. A transparent window background
     * lets the layout's own shape show. Positive opens the store page for the model's package and
     * dismisses, and negative just dismisses.
     */
    public static void openLauncherPage(final Activity activity, final AppModel model) {
        String message = activity.getString(R.string.launcher_info1x, model.getName());
        final Dialog dialog = new Dialog(activity);
        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        View dialogView = activity.getLayoutInflater().inflate(R.layout.dialog_install_launcher, null);
        dialog.setContentView(dialogView);
        ((TextView) dialogView.findViewById(R.id.dialog_title)).setText(message);
        Glide.with(activity).load(R.drawable.launcher_banner).into((ImageView) dialogView.findViewById(R.id.image_promo));
        dialogView.findViewById(R.id.dialog_negative).setOnClickListener(v -> dialog.dismiss());
        dialogView.findViewById(R.id.dialog_positive).setOnClickListener(v -> {
            openMarketPackage(activity, model.getPackageName());
            dialog.dismiss();
        });

        // The dialog is shown only while the activity is alive, since showing it on a finishing or
        // destroyed activity would fail to attach a window.
        if (!activity.isFinishing() && !activity.isDestroyed()) {
            activity.runOnUiThread(() -> dialog.show());
        }
    }

    /**
     * Returns -1 when the package is not found or the lookup fails, so a result of -1 also means
     * "not installed".
     */
    public int getVersionCode(Context c, String pname) {
        try {
            PackageInfo packageInfo = c.getPackageManager().getPackageInfo(pname, PackageManager.GET_META_DATA);
            return packageInfo.versionCode;
        } catch (Exception e) {
            return -1;
        }
    }

    /**
     * ACTION_DELETE with a package: URI opens the system uninstall prompt for that package;
     * failures are ignored.
     */
    public static void uninstall(Activity context, String packag) {
        try {
            Uri packageURI = Uri.parse("package:" + packag);
            context.startActivity(new Intent(Intent.ACTION_DELETE, packageURI));
        } catch (Exception e) {
        }
    }

    /**
     * setPackage restricts the broadcast to this app's own receivers. The component tells the
     * receiver which entry the count belongs to, and a null class sends nothing.
     */
    public void setLocalBadge(Context c, Class<?> launcherClazz, int badgeCount) {
        if (launcherClazz != null) {
            ComponentName component = new ComponentName(c, launcherClazz);
            c.sendBroadcast(new Intent("com.welrovan.smart.android.action.UNREAD_CHANGED")
                    .setPackage(c.getPackageName())
                    .putExtra("component_name", component)
                    .putExtra("unread_number", badgeCount));
        }
    }

    /**
     * Compares the new catalog total with the stored one, using 48 when none is stored, and saves
     * the new total first. With stored 48 and total 55, unread is 7 and a badge of 7 is sent,
     * giving true. With total 70, unread is 22, above 10, so false is returned and no badge is
     * sent. The next call still measures from 70.
     */
    public boolean sendPref(Context c, int total) {
        SharedPreferences prefs = c.getSharedPreferences("theme_number", Context.MODE_PRIVATE);
        int lastTotal = prefs.getInt("total_count", 48);
        int unread = total - lastTotal;
        prefs.edit().putInt("total_count", total).apply();
        if(unread > 10) {
            return false;
        }
        if (get().isLauncherInstalled(c.getApplicationContext())) {
            String launcherPackage = LAUNCHER_PACKAGE_;
            String className = LAUNCHER_PACKAGE_ + ".settings.ui.ThemesActivity";
            // Guards LAUNCHER_PACKAGE_ because, unlike the constant, it is mutable.
            if (launcherPackage != null && !launcherPackage.isEmpty()) {
                ComponentName component = new ComponentName(launcherPackage, className);
                c.sendBroadcast(new Intent("com.welrovan.smart.android.action.UNREAD_CHANGED")
                        .setPackage(c.getPackageName())
                        .putExtra("component_name", component)
                        .putExtra("unread_number", Math.max(unread, 0)));
                return true;
            }
        }
        return false;
    }

    /**
     * Callback for theme lists; the AppModel passed by the methods here is a new empty instance.
     */
    public interface ThemesReader {
        public void onThemes(AppModel model, List<ThemeEntity> themeInfo);
    }

    public interface ThemesReaders {
        public void onThemes(List<ThemeEntity> themeInfo);
    }

    /**
     * Single-theme callback; the methods below may pass null when nothing is found.
     */
    public interface ThemeReader {
        public void onTheme(ThemeEntity themeInfo);
    }

    /**
     * Lookup order: the database on the IO thread, and if the theme is missing, a network sync
     * followed by a second database query. Failing that, or when offline, LocalThemeManager is
     * used. The reader always runs on the main thread and may get null. The try covers only
     * scheduling, not exceptions inside the tasks.
     */
    public void getThemeByPackage(Context c, String pname, ThemeReader reader) {
        try {
            AppExecutors.INSTANCE.executeOnIoThread(() -> {
                ThemeEntity themeEntity = ThemesDatabase.getInstance(c).themesDao().getThemeByPackage(pname);
                AppExecutors.INSTANCE.executeOnMainThread(() -> {
                    if (themeEntity != null) {
                        reader.onTheme(themeEntity);
                    } else {
                        if (RequestServiceImpl.isNetworkAvailable(c)) {
                            // The sync's success flag is ignored: the database is queried again
                            // whether loading finished with true or false.
                            syncTheme(c, success -> {
                                AppExecutors.INSTANCE.executeOnIoThread(() -> {
                                    ThemeEntity themeEntity2 = ThemesDatabase.getInstance(c).themesDao().getThemeByPackage(pname);
                                    if (themeEntity2 != null) {
                                        AppExecutors.INSTANCE.executeOnMainThread(() -> reader.onTheme(themeEntity2));
                                    } else {
                                        ThemeEntity localTheme = LocalThemeManager.getInstalledThemesByPackageInBg(c, pname);
                                        AppExecutors.INSTANCE.executeOnMainThread(() -> reader.onTheme(localTheme));
                                    }
                                });
                            });
                        } else {
                            AppExecutors.INSTANCE.executeOnIoThread(() -> {
                                ThemeEntity localTheme = LocalThemeManager.getInstalledThemesByPackageInBg(c, pname);
                                AppExecutors.INSTANCE.executeOnMainThread(() -> reader.onTheme(localTheme));
                            });
                        }
                    }
                });
            });
        } catch (Exception ignored) {
        }
    }

    /**
     * Runs synchronously on the caller's thread. It returns the first theme tagged "PROMO" that is
     * neither the applied theme nor lastPackage. With applied "a", last "b" and promo themes [a,
     * b, c] it picks c. No match, an empty table or an exception gives null.
     */
    private void getTheme(Context c, String lastPackage, ThemeReader reader) {
        try {
            String themePackage = ThemeUtils.get().getThemePackage(c);
            if(themePackage == null) {
                // Replacing null with "" makes the equals test treat "no stored theme" as matching
                // no package.
                themePackage = "";
            }
            List<ThemeEntity> themes = ThemesDatabase.getInstance(c).themesDao().getAllThemes();
            if (themes != null && !themes.isEmpty()) {
                for (ThemeEntity tempTheme : themes) {
                    if (!tempTheme.getPackageName().equals(themePackage) && !tempTheme.getPackageName().equals(lastPackage) && tempTheme.getTags().contains("PROMO")) {
                        reader.onTheme(tempTheme);
                        return;
                    }
                }
            }
        } catch (Exception ignored) {
        }
        reader.onTheme(null);
    }

    private void getLatestTheme(Context c, String lastPackage, ThemeReader reader) {
        // Moves the database scan off the main thread and posts its single result back to the main
        // thread.
        AppExecutors.INSTANCE.executeOnIoThread(() -> getTheme(c, lastPackage, themeEntity -> AppExecutors.INSTANCE.executeOnMainThread(() -> reader.onTheme(themeEntity))));
    }

    /**
     * Returns null on any database error instead of throwing.
     */
    private List<ThemeEntity> getPromoThemesSync(Context context) {
        try {
            return ThemesDatabase.getInstance(context).themesDao().getPromoThemes();
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Turns the sync listener into a yes or no result: onError reports false, and setResult
     * reports true without passing on the loaded models or categories.
     */
    public void syncTheme(Context context, RequestService.IOnResponseListener listener) {
        RequestServiceImpl.get().loadThemes(context, new RequestService.IThemeSyncListener() {
            @Override
            public void onError(String msg, List<ThemeEntity> installedThemes) {
                listener.onLoadingFinish(false);
            }

            @Override
            public void setResult(AppModel appModel, ArrayList<CatItem> cats, boolean b) {
                listener.onLoadingFinish(true);
            }
        });
    }

    /**
     * A non-null list from the database is delivered even if empty. Only a null result triggers a
     * sync, after which null becomes an empty list. If the database returns null while offline,
     * the reader is never called.
     */
    public void getPromoThemes(Context context, ThemesReader reader) {
        AppExecutors.INSTANCE.executeOnIoThread(() -> {
            AppModel model = new AppModel();
            List<ThemeEntity> promoThemes = ThemesDatabase.getInstance(context).themesDao().getPromoThemes();
            AppExecutors.INSTANCE.executeOnMainThread(() -> {
                if (promoThemes != null) {
                    reader.onThemes(model, promoThemes);
                } else {
                    if (RequestServiceImpl.isNetworkAvailable(context)) {
                        syncTheme(context, b ->
                                AppExecutors.INSTANCE.executeOnIoThread(() -> {
                                    List<ThemeEntity> promoThemes2 = ThemesDatabase.getInstance(context).themesDao().getPromoThemes();
                                    AppExecutors.INSTANCE.executeOnMainThread(() -> {
                                        if (promoThemes2 != null) {
                                            reader.onThemes(model, promoThemes2);
                                        } else {
                                            reader.onThemes(model, new ArrayList<>());
                                        }
                                    });
                                }))
                        ;
                    }
                }
            });
        });
    }

    /**
     * Scans all themes once. The entry matching current's package copies its downloads, rating and
     * tags into the caller's current object and is left out, as are installed themes. Any
     * exception, such as a null list, returns null.
     */
    private List<ThemeEntity> getRelatedThemeSync(Context c, ThemeEntity current) {
        try {
            List<ThemeEntity> themes = ThemesDatabase.getInstance(c).themesDao().getAllThemes();
            List<ThemeEntity> filtered = new ArrayList<>();
            for (ThemeEntity theme : themes) {
                if (current.getPackageName().equals(theme.getPackageName())) {
                    current.setDownloads(theme.getDownloads());
                    current.setRating(theme.getRating());
                    current.setTags(theme.getTags());
                    continue;
                }

                if (theme.isInstalled()) {
                    continue;
                }
                filtered.add(theme);
            }
            // Sorting comes after the loop so the comparator built from current sees the refreshed
            // tags and rating.
            Collections.sort(filtered, RequestServiceImpl.getRelatedComparator(current));
            return filtered;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * getRelatedThemeSync returns null only on an exception, so the sync path runs after a
     * database failure. Offline, that case delivers an empty list.
     */
    public void getRelatedTheme(Context context, ThemeEntity current, ThemesReader reader) {
        AppExecutors.INSTANCE.executeOnIoThread(() -> {
            AppModel model = new AppModel();
            List<ThemeEntity> relatedThemes = getRelatedThemeSync(context, current);
            AppExecutors.INSTANCE.executeOnMainThread(() -> {
                if (relatedThemes != null) {
                    reader.onThemes(model, relatedThemes);
                } else {
                    if (RequestServiceImpl.isNetworkAvailable(context)) {
                        syncTheme(context, b -> AppExecutors.INSTANCE.executeOnIoThread(() -> {
                            List<ThemeEntity> relatedThemes2 = getRelatedThemeSync(context, current);
                            AppExecutors.INSTANCE.executeOnMainThread(() -> {
                                if (relatedThemes2 != null) {
                                    reader.onThemes(model, relatedThemes2);
                                } else {
                                    reader.onThemes(model, new ArrayList<>());
                                }
                            });
                        }))
                        ;
                    } else {
                        reader.onThemes(model, new ArrayList<>());
                    }
                }
            });
        });
    }

    /**
     * Picks a notification theme. When none is found, it syncs if online and retries. After a
     * failed retry, or when offline, the reader is not called at all.
     */
    public void getRecommendTheme(Context context, List<String> tempThemes, ThemeReader reader) {
        AppExecutors.INSTANCE.executeOnIoThread(() -> {
            ThemeEntity nonInstalledTheme = getThemeForNotification(context, tempThemes);
            AppExecutors.INSTANCE.executeOnMainThread(() -> {
                if (nonInstalledTheme != null) {
                    reader.onTheme(nonInstalledTheme);
                } else {
                    if (RequestServiceImpl.isNetworkAvailable(context)) {
                        syncTheme(context, b -> AppExecutors.INSTANCE
                                .executeOnIoThread(() -> {
                                    ThemeEntity nonInstalledTheme2 = getThemeForNotification(context, tempThemes);
                                    AppExecutors.INSTANCE.executeOnMainThread(() -> {
                                        if (nonInstalledTheme2 != null) {
                                            reader.onTheme(nonInstalledTheme2);
                                        }
                                    });
                                }));
                    }
                }
            });
        });
    }

    /**
     * Shuffles the DAO's list in place, so repeated calls vary. The first theme that is not
     * installed and not listed in invalidPackages wins. If all are excluded, the first shuffled
     * theme is returned anyway. An empty list, or an exception such as a null invalidPackages,
     * gives null.
     */
    public ThemeEntity getThemeForNotification(Context c, List<String> invalidPackages) {
        try {
            List<ThemeEntity> themes = ThemesDatabase.getInstance(c).themesDao().getNotificationsThemes();
            Collections.shuffle(themes);
            for (ThemeEntity e : themes) {
                if (!e.isInstalled(c) && !invalidPackages.contains(e.getPackageName())) {
                    return e;
                }
            }
            if (!themes.isEmpty()) {
                return themes.get(0);
            } else {
                return null;
            }
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Starts the launcher's apply activity by explicit component and passes the theme package. If
     * that fails, it falls back to the implicit APPLY action limited to the launcher package.
     * finishAffinity runs only after a successful start, closing this app's task. All errors are
     * swallowed.
     */
    public static void applyTheme(Activity activity, String packageName) {
        try {
            Intent intent = new Intent();
            intent.setComponent(new ComponentName(ThemeUtils.LAUNCHER_PACKAGE, "com.welrovan.smart.android.ApplyThemeActivity"));
            intent.putExtra("package", packageName).setPackage(ThemeUtils.LAUNCHER_PACKAGE);
            activity.startActivity(intent);
            activity.finishAffinity();
        } catch (Exception e) {
            try {
                activity.startActivity(new Intent("com.welrovan.smart.android.intent.action.APPLY")
                        .putExtra("package", packageName)
                        .setPackage(ThemeUtils.LAUNCHER_PACKAGE));
                activity.finishAffinity();
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Stamps the open time on the caller's object inside the IO task, then persists it. The caller
     * sees the change only once the task has run.
     */
    public static void updateThemeProTime(Context context, ThemeEntity theme) {
        AppExecutors.INSTANCE.executeOnIoThread(() -> {
            theme.setLastOpenTime(System.currentTimeMillis());
            ThemesDatabase.getInstance(context).themesDao().updateTheme(theme);
        });
    }

    /**
     * Read-modify-write on the passed entity: the launch count goes from its in-memory value n to
     * n + 1 and the whole row is updated. A stale entity object would overwrite newer stored
     * values.
     */
    public static void updateThemeLaunch(Context context, ThemeEntity theme) {
        AppExecutors.INSTANCE.executeOnIoThread(() -> {
            theme.setLastOpenTime(System.currentTimeMillis());
            theme.setLaunchCount(theme.getLaunchCount() + 1);
            ThemesDatabase.getInstance(context).themesDao().updateTheme(theme);
        });
    }

    /**
     * Returns the shared instance created with the class; there is no lazy creation or
     * synchronization.
     */
    public static ThemeUtils get() {
        return _instance;
    }
}
