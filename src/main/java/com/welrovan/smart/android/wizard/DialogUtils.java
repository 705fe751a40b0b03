/*
 * Builds the launcher's prompt dialogs: a theme promo with a store link, setting the app as
 * default home, granting notification access, and applying an installed theme. Each dialog shows
 * at once. Its positive button acts, and its not-now button only closes it. Settings screens open
 * through open, which ignores any failure to start them.
 */
package com.welrovan.smart.android.wizard;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.provider.Settings;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.welrovan.smart.android.Launcher;
import com.welrovan.smart.android.R;
import com.welrovan.smart.android.diy.ThemeHelper;
import com.welrovan.smart.android.theme.api.db.ThemeEntity;
import com.welrovan.smart.android.theme.utils.ThemeUtils;

/**
 * The prompts WelcomeWizard and the theme store show.
 */
public class DialogUtils {

    /**
     * The recommended theme's promo picture (or icon), with a button to its store page.
     */
    public static void showNewThemeDialog(Activity activity, ThemeEntity theme, String icon, String promo) {
        ImageView image = new ImageView(activity);
        image.setAdjustViewBounds(true);
        // The promo picture is preferred. A null or empty promo falls back to the icon, and Glide
        // loads either one into the view asynchronously.
        Glide.with(activity).load(promo != null && !promo.isEmpty() ? promo : icon).into(image);
        new AlertDialog.Builder(activity)
                .setTitle(activity.getString(R.string.dialog_new_theme_title, theme.getName()))
                .setView(image)
                .setPositiveButton(R.string.btn_get_theme, (d, w) -> ThemeUtils.openThemePage(activity, theme))
                .setNegativeButton(R.string.btn_not_now, null)
                .show();
    }

    public static void showDefaultDialog(Launcher launcher) {
        // Passes request code -1, so startActivityForResult behaves like startActivity and no
        // result comes back to the launcher.
        new AlertDialog.Builder(launcher)
                .setTitle(R.string.setting_title_home)
                .setMessage(R.string.dialog_setdefault_message)
                .setPositiveButton(R.string.btn_set_default, (d, w) -> open(launcher, new Intent(Settings.ACTION_HOME_SETTINGS), -1))
                .setNegativeButton(R.string.btn_not_now, null)
                .show();
    }

    /**
     * Asks for notification access, which the lock screen's list and the icon badges need.
     */
    public static void showNotificationDialog(Launcher launcher, int requestCode) {
        // The caller supplies requestCode so that its onActivityResult can tell when the user
        // returns from the listener settings.
        new AlertDialog.Builder(launcher)
                .setTitle(R.string.permission_title_notification)
                .setMessage(R.string.permission_desc_notification)
                .setPositiveButton(R.string.btn_continue, (d, w) -> open(launcher, new Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS), requestCode))
                .setNegativeButton(R.string.btn_not_now, null)
                .show();
    }

    /**
     * name appears only in the message; applying hands packageName to ThemeHelper.setPackage.
     */
    public static void showThemeDialog(Launcher launcher, String name, String packageName) {
        new AlertDialog.Builder(launcher)
                .setTitle(R.string.dialog_apply_theme_title)
                .setMessage(launcher.getString(R.string.dialog_apply_theme_message, name))
                .setPositiveButton(R.string.btn_apply, (d, w) -> ThemeHelper.setPackage(launcher, packageName))
                .setNegativeButton(R.string.btn_not_now, null)
                .show();
    }

    /**
     * Starts the intent and ignores any failure, for example when no activity handles that
     * settings action, so tapping the button just closes the dialog.
     */
    private static void open(Activity activity, Intent intent, int requestCode) {
        try {
            activity.startActivityForResult(intent, requestCode);
        } catch (Exception ignored) {
        }
    }
}
