package com.welrovan.smart.android.theme.utils

import android.content.Context
import android.content.Intent
import com.welrovan.smart.android.LauncherAppState
import com.welrovan.smart.android.theme.api.AppExecutors
import com.welrovan.smart.android.theme.api.db.ThemeEntity

/**
 * The installed theme packages: every package with an activity for the APPLY_THEME action, this
 * app's own default theme among them.
 */
object ProUtils {

    /**
     * The theme package queued for applying (ThemeUtils.getQueuePackageCompat), answered on the
     * main thread.
     */
    fun getQueuePackage(context: Context, callback: (String?) -> Unit) {
        AppExecutors.executeOnIoThread {
            val packageName = ThemeUtils.get().getQueuePackageCompat(context)
            AppExecutors.executeOnMainThread { callback(packageName) }
        }
    }

    fun getPackages(): List<String> = getPackages(LauncherAppState.getInstance().context)

    private fun getPackages(context: Context): List<String> {
        val intent = Intent(ThemeUtils.THEME_ACTION_APPLY)
        return context.packageManager.queryIntentActivities(intent, 0)
            .map { it.activityInfo.packageName }
            .distinct()
    }

    /**
     * When the package was installed, or 0 when it is not.
     */
    fun getTime(packageName: String): Long = try {
        LauncherAppState.getInstance().context.packageManager.getPackageInfo(packageName, 0).firstInstallTime
    } catch (e: Exception) {
        0L
    }

    /**
     * Own theme first through LocalThemeManager.getMyTheme, then each installed theme package,
     * sorted by LocalThemeManager.sortLocalThemes. Runs on the calling thread.
     */
    fun getInstalledThemesInBackground(context: Context): List<ThemeEntity> {
        val themes = ArrayList<ThemeEntity>()
        LocalThemeManager.getMyTheme(context)?.let { themes.add(it) }
        for (packageName in getPackages(context)) {
            if (packageName == context.packageName) continue
            LocalThemeManager.getExternalCMMTheme(context, packageName, getTime(packageName))?.let { themes.add(it) }
        }
        val applied = ThemeUtils.get().getThemePackage(context)
        return themes.sortedWith(LocalThemeManager.sortLocalThemes(applied, context.packageName))
    }

    fun getInstalledThemes(context: Context, reader: ThemeUtils.ThemesReaders) {
        AppExecutors.executeOnIoThread {
            val themes = getInstalledThemesInBackground(context)
            AppExecutors.executeOnMainThread { reader.onThemes(themes) }
        }
    }
}
