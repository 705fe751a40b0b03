/*
 * Runs the launcher's startup prompts and keeps its notification channels in order. On each load,
 * onLoadComplete counts launches in the "_welcome" preferences and starts a theme fetch. It then
 * shows at most one prompt: a set-default dialog, a lock-screen notification-access dialog or a
 * pro theme dialog, each throttled by stored timestamps. getNotificationChannelId prepares Android
 * O channels, dropping the older ids that lack the "_1" suffix, and onlyHomeNotification uses it
 * to post or cancel a set-default reminder. animateThemeView and resetState share the static
 * animating flag, so the theme icon is restored only after the shine was applied.
 */
package com.welrovan.smart.android.wizard;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.View;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.welrovan.smart.android.BubbleTextView;
import com.welrovan.smart.android.IconCache;
import com.welrovan.smart.android.Launcher;
import com.welrovan.smart.android.R;
import com.welrovan.smart.android.ShortcutInfo;
import com.welrovan.smart.android.Workspace;
import com.welrovan.smart.android.blur.ShineDrawable;
import com.welrovan.smart.android.config.HomeUtils;
import com.welrovan.smart.android.gcm.ThemeNotificationWorker;
import com.welrovan.smart.android.screenlock.NLService;
import com.welrovan.smart.android.screenlock.locker.INotificationController;
import com.welrovan.smart.android.settings.AppSettings;
import com.welrovan.smart.android.settings.LockSetting;
import com.welrovan.smart.android.settings.ui.SettingsActivity;
import com.welrovan.smart.android.theme.api.RequestServiceImpl;
import com.welrovan.smart.android.theme.api.db.ThemeEntity;
import com.welrovan.smart.android.theme.utils.LocalThemeManager;
import com.welrovan.smart.android.theme.utils.ProUtils;
import com.welrovan.smart.android.theme.utils.ThemeUtils;
import com.welrovan.smart.android.utils.PermisssionUtils;

public class WelcomeWizard {
    private static final String THEME_CHANNEL_ID = "theme_notification";
    private static final String THEME_CHANNEL_ID_1 = "theme_notification_1";
    private static final String REMINDER_CHANNEL_ID = "set_default_channel";
    private static final String REMINDER_CHANNEL_ID_1 = "set_default_channel_1";

    /**
     * Set once the POST_NOTIFICATIONS request has been made. Later calls to showNotification then
     * return true without asking again. Being static, it lasts only for the life of the process.
     */
    private static boolean _permissionAlert;

    /**
     * Returns the existing channel on Android O and above. Returns null when the channel does not
     * exist or when the user set it to IMPORTANCE_NONE, in which case it is deleted first. A null
     * result tells the caller to create the channel anew, and any exception also yields null.
     */
    @TargetApi(Build.VERSION_CODES.O)
    private static NotificationChannel removeOld(NotificationManager nm, String channelId) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationChannel channel = nm.getNotificationChannel(channelId);
                if (channel != null) {
                    if (channel.getImportance() == NotificationManager.IMPORTANCE_NONE) {
                        nm.deleteNotificationChannel(channelId);
                        return null;
                    }
                }
                return channel;
            }
        } catch (Exception ignored) {
        }
        return null;
    }

    /**
     * Deletes the channel if it exists, on Android O and above only, and ignores any failure.
     */
    @TargetApi(Build.VERSION_CODES.O)
    private static void removeOnly(NotificationManager nm, String channelId) {
        try {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                return;
            }
            if (nm.getNotificationChannel(channelId) != null) {
                nm.deleteNotificationChannel(channelId);
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Makes sure a channel with this id exists, then returns the id unchanged on every path, even
     * after an exception. Callers can pass the result straight to NotificationCompat.Builder.
     * Below Android O there are no channels, so the id is returned at once.
     */
    public static String getNotificationChannelId(Context context, String channelId, String name) {
        try {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                return channelId;
            }
            NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            // The endsWith test is true for "theme_notification_1" itself and for any tail of that
            // string. When it matches, the old "theme_notification" channel is removed so only the
            // "_1" channel remains; the reminder ids are handled the same way.
            if (THEME_CHANNEL_ID_1.endsWith(channelId)) {
                removeOnly(nm, THEME_CHANNEL_ID);
            } else if (REMINDER_CHANNEL_ID_1.endsWith(channelId)) {
                removeOnly(nm, REMINDER_CHANNEL_ID);
            }
            NotificationChannel mChannel = removeOld(nm, channelId);

            if (mChannel == null) {
                // New channels get default importance, no sound, and do not bypass Do Not Disturb.
                // An existing channel keeps whatever settings the user chose.
                mChannel = new NotificationChannel(channelId, name, NotificationManager.IMPORTANCE_DEFAULT);
                mChannel.setSound(null, null);
                mChannel.setBypassDnd(false);

                nm.createNotificationChannel(mChannel);
            }
        } catch (Exception ignored) {
        }
        return channelId;

    }

    private WelcomeWizard() {

    }

    /**
     * If the launcher is the default home, clears the settings badge and cancels the reminder.
     * Otherwise it sets the badge and posts a reminder that reopens Launcher with extra
     * setDefault=1. The badge goes through the model when NLService is connected on Jelly Bean MR2
     * and above; otherwise it is a local badge on SettingsActivity, set to 0 to clear or -2 to
     * mark.
     */
    public static void onlyHomeNotification(Launcher launcher) {
        try {
            if (HomeUtils.isDefaultSet(launcher)) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2 && NLService.isServiceRunningConnected()) {
                    launcher.getModel().updateSettingBadge(false);
                } else {
                    ThemeUtils.get().setLocalBadge(launcher, SettingsActivity.class, 0);
                }
                NotificationManager mNotifyManager = (NotificationManager) launcher.getSystemService(Context.NOTIFICATION_SERVICE);
                mNotifyManager.cancel(R.id.ID_new_reminder);
                return;
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2 && NLService.isServiceRunningConnected()) {
                launcher.getModel().updateSettingBadge(true);
            } else {
                ThemeUtils.get().setLocalBadge(launcher, SettingsActivity.class, -2);
            }
            NotificationCompat.Builder mBuilder;
            int iconNotId = R.drawable.ic_launcher_home;
            Intent resultIntent = new Intent(launcher, Launcher.class);
            // REORDER_TO_FRONT brings an existing Launcher activity forward instead of stacking a
            // new one.
            resultIntent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                mBuilder = new NotificationCompat.Builder(launcher, getNotificationChannelId(launcher, REMINDER_CHANNEL_ID_1, "Set Default Reminder"));
            } else {
                mBuilder = new NotificationCompat.Builder(launcher);
            }
            mBuilder.setContentText(launcher.getString(R.string.dialog_setdefault_message));
            mBuilder.setContentTitle(launcher.getString(R.string.setting_title_home));
            mBuilder.setSmallIcon(iconNotId);
            resultIntent.putExtra("setDefault", 1);

            PendingIntent resultPendingIntent;
            // From Android 12 a PendingIntent must state its mutability. FLAG_UPDATE_CURRENT with
            // request code 3 replaces the extras of an earlier pending intent that uses the same
            // code.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                resultPendingIntent = PendingIntent.getActivity(launcher, 3, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            } else {
                resultPendingIntent = PendingIntent.getActivity(launcher, 3, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            }
            mBuilder.setContentIntent(resultPendingIntent);
            Notification notification = mBuilder.build();
            NotificationManager mNotifyManager = (NotificationManager) launcher.getSystemService(Context.NOTIFICATION_SERVICE);

            // The same id is used here and in cancel above, so posting again replaces the earlier
            // reminder and becoming default removes it.
            mNotifyManager.notify(R.id.ID_new_reminder, notification);
        } catch (Exception ignored) {
        }

    }

    /**
     * True from the moment animateThemeView applies the shine until resetState restores the icon.
     */
    private static boolean animating;

    /**
     * On Android 13 and above without POST_NOTIFICATIONS, the first call requests it with request
     * code 11 and returns false; every later call returns true. The request is skipped when the
     * state is DISABLE, but the flag is still set. When the permission is granted, or on older
     * versions, the initial theme notification is scheduled. Exceptions fall through to true.
     */
    public static boolean showNotification(Activity launcher) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                boolean allowed = PermisssionUtils.hasPermission(launcher, Manifest.permission.POST_NOTIFICATIONS);
                if (!allowed) {
                    if (_permissionAlert) {
                        return true;
                    }
                    PermisssionUtils.PermissionState state = PermisssionUtils.checkPermission(launcher, Manifest.permission.POST_NOTIFICATIONS);
                    if (state != PermisssionUtils.PermissionState.DISABLE) {
                        launcher.requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, 11);
                    }
                    _permissionAlert = true;
                    return false;
                } else {
                    ThemeNotificationWorker.scheduleInitialNotification(launcher.getApplicationContext());
                }
            } else {
                ThemeNotificationWorker.scheduleInitialNotification(launcher.getApplicationContext());
            }
        } catch (Exception ignored) {

        }

        return true;
    }

    /**
     * Returns true when it shows a dialog. launch_count and last_launch_time are read before being
     * overwritten, so the checks compare against the previous launch.
     */
    public static boolean onLoadComplete(final Launcher launcher) {
        SharedPreferences shared = launcher.getSharedPreferences("_welcome", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = shared.edit();
        long launchCount = shared.getLong("launch_count", 0);
        long launchTime = shared.getLong("last_launch_time", 0);
        editor.putLong("last_launch_time", System.currentTimeMillis());
        editor.putLong("launch_count", launchCount + 1).apply();
        loadTheme(launcher);
        // 900000 ms is 15 minutes. On the first launch launchCount is 0, so the default dialog can
        // appear only from the second launch on, and only if more than 15 minutes passed since the
        // previous one.
        if (launchCount > 0 && !HomeUtils.isDefaultSet(launcher) && System.currentTimeMillis() - launchTime > 900000L) {
            DialogUtils.showDefaultDialog(launcher);
            return true;
        } else {
            long animCount = shared.getLong("anim_launch_count", 0);
            // anim_launch_count goes 0 to 1 to 2 over the first two loads that reach here, and
            // then stays at 2. So the lock-screen and theme prompts begin on the third such load.
            if (animCount != 0 && animCount != 1) {
                long lastNotificationTime = shared.getLong("last_notification_time", 0);
                // 64800000 ms is 18 hours. The dialog asks for notification access when the lock
                // screen is enabled but the notification controller is not, at most once per 18
                // hours.
                if (System.currentTimeMillis() - lastNotificationTime > 64800000L && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2 && LockSetting.get().isLockScreenEnable() && !INotificationController.isEnabled(launcher)) {
                    DialogUtils.showNotificationDialog(launcher, 15);
                    editor.putLong("last_notification_time", System.currentTimeMillis()).apply();
                    return true;
                }
                long lastThemeTime = shared.getLong("last_theme_time", 0);
                long lastThemeChange = AppSettings.get().getLastThemeChange();
                // Requires more than 12 hours (43200000 ms) since the last theme change and more
                // than 24 hours (86400000 ms) since the last theme dialog. last_theme_time is
                // stored only when a dialog was actually shown.
                if (System.currentTimeMillis() - lastThemeChange > 43200000L && System.currentTimeMillis() - lastThemeTime > 86400000L) {
                    if (hasShownThemeDialog(launcher)) {
                        editor.putLong("last_theme_time", System.currentTimeMillis()).apply();
                        return true;
                    }
                }
            } else {
                editor.putLong("anim_launch_count", (animCount + 1)).apply();
            }

            // A launchCount above 1 means at least the third launch. cleanHome runs only when no
            // earlier branch returned and the launcher is still not the default.
            if (launchCount > 1 && !HomeUtils.isDefaultSet(launcher)) {

                HomeUtils.cleanHome(launcher);
            }
        }

        return false;
    }

    /**
     * Acts only when the active theme package is the launcher's own. The loop takes the first
     * listed package that is neither the app itself nor its ".beta" variant, then stops even if no
     * theme entity is found for it. The dialog shows only when that entity's package starts with a
     * fixed prefix.
     */
    private static boolean hasShownThemeDialog(final Launcher launcher) {
        String pack = ThemeUtils.get().getThemePackage(launcher);
        if (pack != null && pack.equals(launcher.getPackageName())) {
            // check Pro theme

            ThemeEntity item = null;
            for (String packName : ProUtils.INSTANCE.getPackages()) {
                if (!packName.equals(launcher.getPackageName()) && !packName.equalsIgnoreCase(launcher.getPackageName() + ".beta")) {
                    final long time = ProUtils.INSTANCE.getTime(packName);
                    item = LocalThemeManager.getExternalCMMTheme(launcher.getApplicationContext(), packName, time);
                    break;
                }
            }

            if (item != null && item.getPackageName().startsWith("com.welrovan.smart")) {

                DialogUtils.showThemeDialog(launcher, item.getName(), item.getPackageName());
                return true;

            }
        }

        return false;
    }

    /**
     * Replaces the top compound drawable (index 1) of the theme icon with a ShineDrawable that
     * wraps the old icon and the shine drawable. Setting it indeterminate keeps the shine running
     * until resetState.
     */
    public static void animateThemeView(Launcher launcher) {
        if (launcher.getWorkspace() == null) {
            return;
        }
        View v = launcher.getWorkspace().getThemeView();
        if (v instanceof BubbleTextView) {
            BubbleTextView themeIcon = (BubbleTextView) v;
            final Drawable old = themeIcon.getCompoundDrawables()[1];
            final Drawable shine = ContextCompat.getDrawable(launcher, R.drawable.shine);
            ShineDrawable shineDrawable = new ShineDrawable(old, shine);
            themeIcon.setCompoundDrawablesWithIntrinsicBounds(null, shineDrawable, null, null);
            shineDrawable.setIndeterminate(true);
            animating = true;
        }
    }

    /**
     * Rebuilds the icon from the ShortcutInfo kept in its tag. animating is cleared only when the
     * theme view is found, so a later call can try again.
     */
    public static void resetState(Workspace workspace, IconCache cache) {
        if (!animating) {
            return;
        }
        View v = workspace.getThemeView();
        if (v instanceof BubbleTextView) {
            BubbleTextView themeIcon = (BubbleTextView) v;
            themeIcon.applyFromShortcutInfo((ShortcutInfo) themeIcon.getTag(), cache);
            animating = false;
        }
    }

    /**
     * The callback calls onNewTheme only when the loader reports a new theme.
     */
    private static void loadTheme(final Launcher launcher) {
        RequestServiceImpl.get().loadThemes(launcher, themeNew -> {
            if (themeNew) {
                launcher.onNewTheme();
            }
        });
    }

    /**
     * The first call only records the current time. After that, the stored time is refreshed once
     * more than 432000000 ms (5 days) have passed since the last stored value.
     */
    public static void checkNewTheme(Context context) {
        SharedPreferences shared = context.getSharedPreferences("_theme_reminder", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = shared.edit();
        long last = shared.getLong("lastNotifcationTime", 0);
        long current = System.currentTimeMillis();
        if (last == 0) {
            editor.putLong("lastNotifcationTime", current).apply();
            return;
        }
        if (current - last > 432000000L) {
            editor.putLong("lastNotifcationTime", current).apply();
        }
    }

}
