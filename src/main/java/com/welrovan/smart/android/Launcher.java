/*
 * Hosts the home screen. On create it loads the theme, sets the theme wallpaper as the window
 * background, builds the icon grid from the launchable activities and registers for unread
 * broadcasts. LauncherModel holds the badge numbers for the whole process; this activity registers
 * as its callback and redraws the badges when the model calls back on the main thread. The grid is
 * rebuilt on every resume so installed, removed or newly hidden apps show up, and the icon cache
 * is flushed only when the theme had to be loaded again. Permission and activity results go on to
 * the weather view.
 */
package com.welrovan.smart.android;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.akexorcist.localizationactivity.ui.LocalizationFragmentActivity;
import com.welrovan.smart.android.diy.ThemeHelper;
import com.welrovan.smart.android.news.FullNewsActivity;
import com.welrovan.smart.android.news.IOnNewsLayoutListener;
import com.welrovan.smart.android.news.NewsLayout;
import com.welrovan.smart.android.settings.AppSettings;
import com.welrovan.smart.android.settings.ui.SettingsActivity;
import com.welrovan.smart.android.settings.ui.ThemesActivity;
import com.welrovan.smart.android.theme.utils.ThemeUtils;
import com.welrovan.smart.android.weather.WeatherLayout;
import com.welrovan.smart.android.wizard.DialogUtils;
import com.welrovan.smart.android.wizard.WelcomeWizard;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

/**
 * The home screen: the weather, the icons of the launchable apps (less the hidden ones) with the
 * Themes and Settings icons, and the news page. Until the first run is done it hands over to
 * SplashActivity.
 */
public class Launcher extends LocalizationFragmentActivity implements IOnNewsLayoutListener, LauncherModel.Callbacks, View.OnClickListener {
    private Workspace mWorkspace;
    private WeatherLayout mWeather;
    private NewsLayout mNews;
    private IconCache mIconCache;
    private LauncherModel mModel;

    /**
     * The unread numbers that ThemeUtils broadcasts: a dot on Settings, a count on Themes.
     */
    private final BroadcastReceiver mUnreadReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A broadcast without a component is dropped. A component that is neither Settings nor
            // Themes changes nothing either.
            ComponentName component = intent.getParcelableExtra("component_name");
            int number = intent.getIntExtra("unread_number", 0);
            if (component == null) return;
            if (component.getClassName().equals(SettingsActivity.class.getName())) {
                // Settings only shows a dot, so any non-zero number, negative ones included, turns
                // it on.
                mModel.updateSettingBadge(number != 0);
            } else if (component.getClassName().equals(ThemesActivity.class.getName())) {
                mModel.updateThemesBadge(number);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The early return leaves mModel null, and onDestroy uses that to tell that nothing below
        // was set up.
        if (AppSettings.get().isAppFirstLaunch()) {
            startActivity(new Intent(this, SplashActivity.class));
            finish();
            return;
        }
        // The theme must be loaded before the wallpaper and the icons below are read from it.
        ThemeHelper.init(getApplicationContext());
        setContentView(R.layout.launcher);
        getWindow().setBackgroundDrawable(ThemeHelper.get().getWallpaperDrawable());
        mModel = LauncherAppState.getInstance().getModel();
        // Registering as the callback lets the model's later badge updates reach bindBadges;
        // onDestroy clears it so the model stops calling this activity.
        mModel.setCallbacks(this);
        mIconCache = new IconCache(this);
        mWorkspace = findViewById(R.id.workspace);
        mWeather = findViewById(R.id.weather);
        mNews = findViewById(R.id.news);
        mNews.create(this, this);
        bindWorkspace();
        // Unread changes arrive only through this action, and onDestroy unregisters the receiver.
        ThemeUtils.register(mUnreadReceiver, new IntentFilter("com.welrovan.smart.android.action.UNREAD_CHANGED"), this);
        // The set-default request is checked here only when WelcomeWizard.onLoadComplete returns
        // false.
        if (!WelcomeWizard.onLoadComplete(this)) showDefaultIfAsked(getIntent());
        WelcomeWizard.onlyHomeNotification(this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // When an intent reaches this activity without it being recreated, the set-default request
        // is checked on that intent too.
        showDefaultIfAsked(intent);
    }

    /**
     * The set-default reminder opens the home screen with setDefault=1.
     */
    private void showDefaultIfAsked(Intent intent) {
        if (intent.getIntExtra("setDefault", 0) == 1) DialogUtils.showDefaultDialog(this);
    }

    private void bindWorkspace() {
        Set<String> hidden = AppSettings.get().getHiddenApps();
        PackageManager pm = getPackageManager();
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        List<ShortcutInfo> apps = new ArrayList<>();
        for (ResolveInfo info : pm.queryIntentActivities(main, 0)) {
            String pkg = info.activityInfo.packageName;
            // This app's own entry and every package in the hidden set are left out. Hiding works
            // by package, so every activity of a hidden package disappears.
            if (pkg.equals(getPackageName()) || hidden.contains(pkg)) continue;
            apps.add(new ShortcutInfo(info.loadLabel(pm), new ComponentName(pkg, info.activityInfo.name)));
        }
        // Sorted by label with case ignored, e.g. "camera" comes before "Clock".
        Collections.sort(apps, (a, b) -> a.title.toString().compareToIgnoreCase(b.title.toString()));
        // Themes and Settings are passed on their own so Workspace places them first, ahead of the
        // sorted apps.
        mWorkspace.bind(new ShortcutInfo(getString(R.string.title_themes), new ComponentName(this, ThemesActivity.class)),
                new ShortcutInfo(getString(R.string.title_cmm_setting), new ComponentName(this, SettingsActivity.class)),
                apps, mIconCache, this);
        // Badges are applied right after the rebuild because the new views start with no count.
        mWorkspace.bindBadges(mModel);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // If the theme was unloaded while the screen was away, it is loaded again and the cached
        // icons are dropped so they are rebuilt under it; otherwise the cache is reused.
        if (!ThemeHelper.get().isLoaded()) {
            ThemeHelper.init(getApplicationContext());
            mIconCache.flush();
        }
        bindWorkspace();
        mWeather.load();
        mWeather.onResume();
        mNews.onShowDelayed(() -> {
        });
    }

    @Override
    protected void onDestroy() {
        // mModel is null only when onCreate returned early for the first run, and in that case the
        // news view, callback and receiver were never set up.
        if (mModel != null) {
            mNews.destroy();
            mModel.setCallbacks(null);
            unregisterReceiver(mUnreadReceiver);
        }
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Home stays; back does nothing here.
    }

    @Override
    public void onClick(View v) {
        // Every icon carries its ShortcutInfo as its tag, set in
        // BubbleTextView.applyFromShortcutInfo.
        ShortcutInfo info = (ShortcutInfo) v.getTag();
        // Opening Themes first resets the wizard state for the Themes icon, then starts it like
        // any other icon.
        if (v == mWorkspace.getThemeView()) WelcomeWizard.resetState(mWorkspace, mIconCache);
        try {
            // If the start throws, for example for an app removed since the last rebuild, the
            // exception is ignored and the home screen stays up.
            startActivity(info.intent);
        } catch (Exception ignored) {
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        mWeather.onRequestPermissionsResultHandle(requestCode, permissions, grantResults);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        mWeather.onActivityResultHandle(requestCode, resultCode, data);
    }

    public LauncherModel getModel() {
        return mModel;
    }

    public Workspace getWorkspace() {
        return mWorkspace;
    }

    /**
     * Marks the Themes icon until it is next opened.
     */
    public void onNewTheme() {
        WelcomeWizard.animateThemeView(this);
    }

    @Override
    public void bindBadges(LauncherModel model) {
        mWorkspace.bindBadges(model);
    }

    @Override
    public void onSearchSetting() {
        startActivity(new Intent(this, SettingsActivity.class));
    }

    @Override
    public void onSwithToGameClicked() {
        // An empty string is passed when no game URL has been stored.
        FullNewsActivity.openGameZop(getSharedPreferences("GameZop", MODE_PRIVATE).getString("game_url", ""), this);
    }

    @Override
    public void onSearchClicked() {
        FullNewsActivity.openLink(this, getString(R.string.search_title), "https://www.google.com/");
    }

    @Override
    public boolean isProInstalled() {
        return LauncherApplication.isProInstalled;
    }
}
