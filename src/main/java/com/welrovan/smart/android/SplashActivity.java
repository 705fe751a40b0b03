/*
 * Runs the first-run screen: it plays the logo animation, requires the agreement checkbox, shows
 * the consent form, then walks the user through the storage, draw-over, write and notification
 * permissions before leaving. On the way out, start plays the logo backwards, and openActivity
 * then either hands a queued theme package to ApplyThemeActivity or opens the home screen. The
 * starting flag makes start run only once and blocks Back after that. packageName is filled in
 * asynchronously by ProUtils, and permissionRequested carries a storage request across the
 * permission dialog until onResume or onRequestPermissionsResult settles it.
 */
package com.welrovan.smart.android;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import com.akexorcist.localizationactivity.ui.LocalizationFragmentActivity;
import com.welrovan.smart.android.backup.Crash;
import com.welrovan.smart.android.diy.ThemeHelper;
import com.welrovan.smart.android.settings.AppSettings;
import com.welrovan.smart.android.settings.LockSetting;
import com.welrovan.smart.android.theme.utils.ProUtils;
import com.welrovan.smart.android.utils.AnimateBitmap;
import com.welrovan.smart.android.utils.ConsentHelper;
import com.welrovan.smart.android.utils.PermisssionUtils;

public class SplashActivity extends LocalizationFragmentActivity implements PermisssionUtils.IOnPermissionActivity {
    private ImageView imageLogo;
    private CheckBox checkBoxAgreement;
    private View permissionLayout;
    private Button btnLaunch;
    private Button btnSkip;
    private AnimateBitmap animatedBitmap;
    /**
     * Set once start begins; start and onBackPressed both check it, so the exit runs once and Back
     * is ignored during it.
     */
    private boolean starting =false;
    /**
     * Marks a pending storage request; onResume and REQUEST_WALLPAPER act on it.
     */
    private boolean permissionRequested = false;
    /**
     * Acts only when PermisssionUtils.shouldAskPermission allows it. Continue calls
     * onWallpaperPermission: a true result leaves a pending request for onResume or
     * onRequestPermissionsResult to finish, and false starts right away. Cancel just closes the
     * dialog.
     */
    public void requestPermission() {
        if (!PermisssionUtils.shouldAskPermission()) {
            return;
        }
        new AlertDialog.Builder(new ContextThemeWrapper(this, android.R.style.Theme_DeviceDefault_Light_Dialog))
                .setTitle(getString(R.string.permission_dialog_title) + " "
                        + getString(R.string.permission_title_storage))
                .setMessage(R.string.permission_desc_storage)
                .setPositiveButton(R.string.btn_continue, (dialog, which) -> {
                    if (PermisssionUtils.onWallpaperPermission(SplashActivity.this)) {
                        permissionRequested = true;
                    } else {
                        start();
                    }
                }).setNegativeButton(R.string.btn_cancel, null)
                .create().show();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Below API 33, a pending request is settled on return: the flag is cleared and start runs
        // only if storage was granted. On API 33 and above the flag stays set here.
        if (permissionRequested) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
                permissionRequested = false;
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                    start();
                }
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTheme(R.style.ThemeListTheme_Light);
        setContentView(R.layout.activity_splash);
        // packageName arrives through this callback, possibly after onCreate has finished. When it
        // is null or empty, the icon pack falls back to this app's own package and the theme is
        // reloaded.
        ProUtils.INSTANCE.getQueuePackage(getApplicationContext(), packageName -> {
            this.packageName = packageName;
            if (packageName == null || packageName.isEmpty()) {
                AppSettings.get().setIconPack(this.getPackageName());
                ThemeHelper.init(getApplicationContext());
            }
            return null;
        });
        Crash.checkCountry(getApplicationContext());

        imageLogo = findViewById(R.id.splash_image);
        checkBoxAgreement = findViewById(R.id.cb_agr);
        permissionLayout = findViewById(R.id.permission_layout);
        permissionLayout.setVisibility(View.GONE);
        btnLaunch = findViewById(R.id.btn_launch);
        btnSkip = findViewById(R.id.btn_skip);
        TextView aboutTv = findViewById(R.id.textview_agreement);
        aboutTv.setLinksClickable(true);
        aboutTv.setMovementMethod(LinkMovementMethod.getInstance());

        findViewById(R.id.btn_permission_read).setOnClickListener(v -> PermisssionUtils.showReadMoreDialog(SplashActivity.this));
        // Skip stays hidden until postConsent shows the permission layout. On API 33 and above it
        // starts directly; on API 23 to 32 it first asks for storage if that is missing; below 23
        // it starts directly.
        btnSkip.setVisibility(View.INVISIBLE);
        btnSkip.setOnClickListener(v -> {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU ) {
                start();
            } else {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if (!PermisssionUtils.hasPermission(SplashActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
                        requestPermission();
                    else
                        start();
                } else {
                    start();
                }
            }
        });
        initLogo();
    }

    private void initLogo() {
        // Plays the logo forward and leaves the last frame's image in place when the animation
        // ends.
        animatedBitmap = new AnimateBitmap(this, imageLogo, 67, 35);
        animatedBitmap.setOnAnimationEndListener(() -> imageLogo.setImageResource(R.drawable.animation_logo_67));
        animatedBitmap.start();
    }

    /**
     * Plays the logo backwards, shows the first frame, then runs the given action; it creates the
     * animator if none exists yet.
     */
    private void reverse(Runnable run) {
        if (animatedBitmap==null) {
            animatedBitmap = new AnimateBitmap(this, imageLogo, 67, 35);
        }
        animatedBitmap.setReversing(true);
        animatedBitmap.setOnAnimationEndListener(() -> {
            imageLogo.setImageResource(R.drawable.animation_logo_1);
            run.run();
        });
        animatedBitmap.start();
    }
    @Override
    public void onBackPressed() {
        // Back does nothing once the exit sequence has begun.
        if (starting) return;
        super.onBackPressed();
    }

    /**
     * A non-empty package opens ApplyThemeActivity with that package as the extra. Otherwise first
     * launch is marked done, the lock screen is enabled only if every permission is held, and the
     * home screen opens. Both paths finish this activity.
     */
    public void openActivity(String packageName) {
        if (packageName != null && !packageName.isEmpty()) {
            startActivity(new Intent(this, ApplyThemeActivity.class).putExtra("package", packageName));
            finish();
        } else {
            AppSettings.get().setAppFirstLaunch(false);
            LockSetting.get().setLockScreenEnable(hasPermissions());
            launch();
        }
    }

    private String packageName;
    public void onLaunch(View v) {
        // Nothing happens until the agreement box is ticked; after that the consent form runs, and
        // postConsent follows when it is done.
        if (!checkBoxAgreement.isChecked()) {
            Toast.makeText(this, "To use CMM Launcher, you must read and agree our Privacy Policy & TOS", Toast.LENGTH_SHORT).show();
            return;
        }
        ConsentHelper.initConsentForm(this, done -> postConsent());
    }

    /**
     * With permissions missing, the first call only shows the permission layout and Skip and
     * relabels the button Continue; the next call actually requests them. With every permission
     * held, it goes straight to start.
     */
    private void postConsent() {
        if (!hasPermissions()) {
            if (permissionLayout.getVisibility() == View.GONE) {
                permissionLayout.setVisibility(View.VISIBLE);
                btnSkip.setVisibility(View.VISIBLE);
                btnLaunch.setText(R.string.btn_continue);
            } else {
                requestPermisssion();
            }
        } else {
            start();
        }
    }

    public void start() {
        // Any call after the first returns at once, so the fade, animation and navigation run only
        // once.
        if (starting) return;
        starting = true;
        btnLaunch.animate().alpha(0).setDuration(300).start();
        // Applies the same icon-pack fallback as onCreate when packageName is still null or empty.
        if (packageName == null || packageName.isEmpty()) {
            AppSettings.get().setIconPack(this.getPackageName());
            ThemeHelper.init(getApplicationContext());
        }
        reverse(() -> openActivity(packageName));
    }

    private void launch() {
        // Opens the home screen in a new task that clears the existing one, aimed first at this
        // app's own package.
        Intent launcher = new Intent(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_HOME);
        launcher.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        launcher.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            launcher.setPackage(getPackageName());
            startActivity(launcher);
        } catch (Exception e) {
            // If that fails, the intent targets the Launcher class directly; as a last resort it
            // sends a plain home intent with no package or flags.
            try {
                launcher.setComponent(new ComponentName(getApplicationContext(), Launcher.class));
                startActivity(launcher);
            } catch (Exception e2) {
                launcher = new Intent(Intent.ACTION_MAIN);
                launcher.addCategory(Intent.CATEGORY_HOME);
                startActivity(launcher);
            }
        } finally {
            // finish runs whichever branch is taken, even when an exception escapes the last
            // attempt.
            finish();
        }
    }

    @Override
    public void requestPermisssion() {
        // Below API 23, when all permissions are enabled or the apply request returns true, Skip's
        // click handler runs; otherwise the button goes back to its launch label.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            if (PermisssionUtils.hasAllPermissionEnabled(this) || PermisssionUtils.onApplyAllPermissionRequest(this)) {
                btnSkip.performClick();
            } else {
                btnLaunch.setText(R.string.btn_splash);
            }
            return;
        }
        // From API 23 on, if some permissions are not enabled, a true result from the apply
        // request triggers Skip. If all are enabled, the alert for the remaining ones is shown,
        // and Skip runs from its callback.
        if (!PermisssionUtils.hasAllPermissionEnabled(this)) {
            if (PermisssionUtils.onApplyAllPermissionRequest(this)) {
                btnSkip.performClick();
            }
        } else {
            PermisssionUtils.openOtherPermissionAlert(this, () -> btnSkip.performClick());
        }
    }

    @Override
    protected void onDestroy() {
        // Stops the logo animation before the activity is torn down.
        if (animatedBitmap != null) animatedBitmap.stop();
        super.onDestroy();
    }

    @Override
    public boolean hasPermissions() {
        return PermisssionUtils.hasAllPermission(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Walk through the missing permissions in order, based on which request just returned
        if (!PermisssionUtils.hasAllPermission(this)) {
            // A step runs only when the returning code is below its threshold. For example,
            // REQUEST_WRITE skips the overlay and write steps, and can reach only the notification
            // or app-settings step.
            if (!PermisssionUtils.canDraw(this) && requestCode < PermisssionUtils.REQUEST_OVERDRAW) {
                PermisssionUtils.startOverdraw(this);
            } else if (!PermisssionUtils.canWrite(this) && requestCode < PermisssionUtils.REQUEST_WRITE) {
                PermisssionUtils.startWrite(this);
            } else if (!PermisssionUtils.hasNotification(this) && requestCode < PermisssionUtils.REQUEST_NOTIFICATION) {
                PermisssionUtils.showNotificationDialog(this, () -> btnSkip.performClick());
            } else if (!hasPermissions() && requestCode < PermisssionUtils.REQUEST_SETTINGS) {
                PermisssionUtils.startAppSetting(this);
            }
        }

        // Once everything is granted, the button goes back to its launch label.
        if (PermisssionUtils.hasAllPermission(this)) {
            btnLaunch.setText(R.string.btn_splash);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // PermisssionUtils handles the result first; the checks below then choose the next step.
        PermisssionUtils.onRequestPermissionsResult(this, requestCode, permissions, grantResults);

        // REQUEST_WALLPAPER gets only the storage check and never reaches the chain below.
        if (PermisssionUtils.REQUEST_WALLPAPER == requestCode) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                permissionRequested = false;
                start();
            }
            return;
        }

        // If all permissions are enabled, the apply request is sent again. Otherwise this chain,
        // unlike the one in onActivityResult, ignores requestCode, and its last step shows an
        // alert instead of opening app settings.
        if (PermisssionUtils.hasAllPermissionEnabled(this)) {
            PermisssionUtils.onApplyAllPermissionRequest(this);
        } else if (!PermisssionUtils.hasAllPermission(this)) {
            if (!PermisssionUtils.canDraw(this)) {
                PermisssionUtils.startOverdraw(this);
            } else if (!PermisssionUtils.canWrite(this)) {
                PermisssionUtils.startWrite(this);
            } else if (!PermisssionUtils.hasNotification(this)) {
                PermisssionUtils.showNotificationDialog(this, () -> btnSkip.performClick());
            } else if (!hasPermissions()) {
                PermisssionUtils.showAlertForAllOther(this);
            }
        }

        if (PermisssionUtils.hasAllPermission(this)) {
            btnLaunch.setText(R.string.btn_splash);
        }
    }

    @Override
    public boolean onActivityResultHandle(int requestCode, int resultCode, Intent data) {
        return false;
    }

    @Override
    public boolean onRequestPermissionsResultHandle(int requestCode, String[] permissions, int[] grantResults) {
        return false;
    }
}
