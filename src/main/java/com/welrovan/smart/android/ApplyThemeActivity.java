package com.welrovan.smart.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.welrovan.smart.android.diy.ThemeHelper;
import com.welrovan.smart.android.diy.Tool;
import com.welrovan.smart.android.settings.AppSettings;
import com.welrovan.smart.android.theme.api.AppExecutors;

/**
 * Applies the theme package given as extra "package": stores it as the icon pack, loads it, sets
 * its wallpaper and opens the home screen. It ends the first run. A package that is not installed
 * changes nothing, and the home screen opens.
 */
public class ApplyThemeActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String packageName = getIntent().getStringExtra("package");
        AppSettings.initInstance(this).setAppFirstLaunch(false);
        if (packageName == null || !Tool.isPackageInstalled(packageName, getPackageManager())) {
            openLauncher();
            return;
        }
        AppSettings.get().setIconPack(packageName);
        ThemeHelper.resetNinit(getApplicationContext());
        AppExecutors.INSTANCE.executeOnIoThread(() -> ThemeHelper.setWallpaperInBack(this, packageName,
                () -> AppExecutors.INSTANCE.executeOnMainThread(this::openLauncher)));
    }

    private void openLauncher() {
        startActivity(new Intent(this, Launcher.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
        finish();
    }
}
