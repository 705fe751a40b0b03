/*
 * Reports which permissions the launcher holds and starts the system flows that grant the missing
 * ones. Runtime permissions are checked through checkPermission, which also reads the _permission
 * preferences, and asked for with ActivityCompat. The results must be passed to
 * onRequestPermissionsResult so a denial for good is recorded, after which checkPermission answers
 * DISABLE. Special permissions are checked through Settings or the notification controller and
 * asked for by opening a settings screen with startActivityForResult. The dialogs chain those
 * screens.
 */
package com.welrovan.smart.android.utils;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.welrovan.smart.android.R;
import com.welrovan.smart.android.screenlock.locker.INotificationController;

import java.util.ArrayList;
import java.util.List;

/**
 * The permissions the launcher asks for: the runtime ones (storage below Android 13, posting
 * notifications from 13), drawing over other apps (request code 990), writing settings (991),
 * notification access (992), and the app's settings page as the last resort (993). Storage asked
 * alone uses 986 and location 985. A runtime permission denied for good is remembered under
 * "_permission" and no longer asked for.
 */
public class PermisssionUtils {
    /**
     * Request code for onApplyAllPermissionRequest's batch of runtime permissions.
     */
    public static final int REQUEST_ALL = 989;
    public static final int REQUEST_OVERDRAW = 990;
    public static final int REQUEST_WRITE = 991;
    public static final int REQUEST_NOTIFICATION = 992;
    public static final int REQUEST_SETTINGS = 993;
    public static final int REQUEST_LOCATION = 985;
    public static final int REQUEST_WALLPAPER = 986;

    public interface IOnPermissionActivity {
        void requestPermisssion();

        boolean hasPermissions();

        boolean onActivityResultHandle(int requestCode, int resultCode, Intent data);

        boolean onRequestPermissionsResultHandle(int requestCode, String[] permissions, int[] grantResults);
    }

    /**
     * ASK means not granted and not recorded as denied for good, DISABLE means recorded in
     * _permission, and PERMITTED means granted.
     */
    public enum PermissionState {ASK, DISABLE, PERMITTED}

    public static boolean shouldAskPermission() {
        // Runtime permissions exist from Android 6.0 (API 23); below it, hasPermission treats
        // every permission as granted.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }

    public static boolean hasPermission(Context context, String permission) {
        return !shouldAskPermission() || ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }

    static String[] runtimePermissions() {
        // From Android 13 the runtime set is notification posting; below it, it is external
        // storage write.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            return new String[]{Manifest.permission.POST_NOTIFICATIONS};
        }
        return new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE};
    }

    /**
     * Every runtime permission is granted.
     */
    public static boolean hasAllPermissionEnabled(Context context) {
        for (String permission : runtimePermissions()) {
            if (!hasPermission(context, permission)) return false;
        }
        return true;
    }

    /**
     * The runtime permissions and the special ones: overlay, settings and notification access.
     */
    public static boolean hasAllPermission(Context context) {
        // Short-circuits in this order, so the special checks run only when the runtime ones pass.
        return hasAllPermissionEnabled(context) && canDraw(context) && canWrite(context) && hasNotification(context);
    }

    /**
     * Asks for the runtime permissions not granted and not denied for good. Returns true when there
     * was nothing left to ask for.
     */
    public static boolean onApplyAllPermissionRequest(Activity activity) {
        List<String> ask = new ArrayList<>();
        for (String permission : runtimePermissions()) {
            // DISABLE entries are left out, so a permission denied for good never reaches the
            // system dialog again. For example, below Android 13 with storage recorded as
            // disabled, the list is empty and the method returns true without asking.
            if (checkPermission(activity, permission) == PermissionState.ASK) ask.add(permission);
        }
        if (ask.isEmpty()) return true;
        // Results come back to the activity under REQUEST_ALL; for denials for good to be
        // recorded, the activity has to hand them to onRequestPermissionsResult below.
        ActivityCompat.requestPermissions(activity, ask.toArray(new String[0]), REQUEST_ALL);
        return false;
    }

    /**
     * Asks for storage; true when the request was made.
     */
    public static boolean onWallpaperPermission(Activity activity) {
        // Both PERMITTED and DISABLE give false, so false does not tell a granted permission from
        // one denied for good.
        if (checkPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PermissionState.ASK) return false;
        ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_WALLPAPER);
        return true;
    }

    public static boolean onLocationPermission(Activity activity) {
        // Only the fine location flag is read, though fine and coarse are both requested. Any
        // state but DISABLE, granted included, leads to the request.
        if (checkPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) == PermissionState.DISABLE) {
            startAppSetting(activity);
            return false;
        }
        ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION}, REQUEST_LOCATION);
        return true;
    }

    public static boolean canDraw(Context context) {
        // Overlay drawing needs no grant before Android 6.0.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.canDrawOverlays(context);
    }

    public static void startOverdraw(Activity activity) {
        // The package URI opens the overlay screen for this app directly instead of the full list.
        start(activity, new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + activity.getPackageName())), REQUEST_OVERDRAW);
    }

    public static boolean canWrite(Context context) {
        // Writing system settings needs no grant before Android 6.0.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.System.canWrite(context);
    }

    public static void startWrite(Activity activity) {
        start(activity, new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS, Uri.parse("package:" + activity.getPackageName())), REQUEST_WRITE);
    }

    public static boolean hasNotification(Context context) {
        return INotificationController.isEnabled(context);
    }

    /**
     * Explains notification access and opens its settings; cancel runs onCancel.
     */
    public static void showNotificationDialog(Activity activity, Runnable onCancel) {
        // Continue opens the notification listener settings under REQUEST_NOTIFICATION, and the
        // activity gets the outcome in onActivityResult.
        new AlertDialog.Builder(activity)
                .setTitle(R.string.permission_title_notification)
                .setMessage(R.string.permission_desc_notification)
                .setPositiveButton(R.string.btn_continue, (d, w) -> start(activity, new Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS), REQUEST_NOTIFICATION))
                .setNegativeButton(R.string.btn_cancel, (d, w) -> onCancel.run())
                .show();
    }

    public static void startAppSetting(Activity activity) {
        // Opens this app's details page, the only place left to grant a permission denied for
        // good.
        start(activity, new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", activity.getPackageName(), null)), REQUEST_SETTINGS);
    }

    public static void showReadMoreDialog(Activity activity) {
        // Only informs; OK closes the dialog with no further action.
        new AlertDialog.Builder(activity)
                .setTitle(R.string.permission_dialog_title_other)
                .setMessage(R.string.permission_read_more)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }

    /**
     * Lists the special permissions and opens the first one missing; cancel runs onCancel.
     */
    public static void openOtherPermissionAlert(Activity activity, Runnable onCancel) {
        new AlertDialog.Builder(activity)
                .setTitle(R.string.permission_dialog_title_other)
                .setMessage(R.string.permission_read_more)
                .setPositiveButton(R.string.btn_continue, (d, w) -> {
                    // Opens only the first missing permission, overlay before write settings
                    // before notification access. When all three are granted, continue runs
                    // onCancel just as cancel does.
                    if (!canDraw(activity)) startOverdraw(activity);
                    else if (!canWrite(activity)) startWrite(activity);
                    else if (!hasNotification(activity)) start(activity, new Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS), REQUEST_NOTIFICATION);
                    else onCancel.run();
                })
                .setNegativeButton(R.string.btn_cancel, (d, w) -> onCancel.run())
                .show();
    }

    public static void showAlertForAllOther(Activity activity) {
        // Settings opens the app's details page; cancel just closes the dialog.
        new AlertDialog.Builder(activity)
                .setTitle(R.string.permission_dialog_title_other)
                .setMessage(R.string.permission_read_more)
                .setPositiveButton(R.string.btn_settings, (d, w) -> startAppSetting(activity))
                .setNegativeButton(R.string.btn_cancel, null)
                .show();
    }

    public static PermissionState checkPermission(Activity activity, String permission) {
        // Checked before the preference, so a granted permission is PERMITTED even when its
        // disabled flag is set.
        if (hasPermission(activity, permission)) return PermissionState.PERMITTED;
        // Set only by onRequestPermissionsResult, and no method in this class clears it.
        if (activity.getSharedPreferences("_permission", Context.MODE_PRIVATE).getBoolean("disabled_" + permission, false)) {
            return PermissionState.DISABLE;
        }
        return PermissionState.ASK;
    }

    /**
     * A denial with no rationale left to show counts as for good.
     */
    public static void onRequestPermissionsResult(Activity activity, int requestCode, String[] permissions, int[] grantResults) {
        // Bounded by both arrays, because an interrupted request delivers empty results.
        for (int i = 0; i < permissions.length && i < grantResults.length; i++) {
            boolean denied = grantResults[i] != PackageManager.PERMISSION_GRANTED;
            // shouldShowRequestPermissionRationale is false after the user chose not to be asked
            // again, and also for a permission never asked before; a denial in that state counts
            // as for good.
            if (denied && !ActivityCompat.shouldShowRequestPermissionRationale(activity, permissions[i])) {
                // apply writes to disk later, but SharedPreferences updates its in-memory copy at
                // once, so an immediate checkPermission already sees the flag.
                activity.getSharedPreferences("_permission", Context.MODE_PRIVATE).edit()
                        .putBoolean("disabled_" + permissions[i], true).apply();
            }
        }
    }

    private static void start(Activity activity, Intent intent, int requestCode) {
        try {
            // Any failure to start, such as no activity for the intent, is swallowed, and the
            // caller then gets no result callback.
            activity.startActivityForResult(intent, requestCode);
        } catch (Exception ignored) {
        }
    }
}
