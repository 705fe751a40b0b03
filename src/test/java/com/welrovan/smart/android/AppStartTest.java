/*
 * Robolectric tests of app start-up. They cover the splash consent screen, the logo animation, and
 * the first-run handoff from the launcher entry to the home screen. They also check the order of
 * permission screens, the crash handler, when the application starts the lock service, and the pro
 * check.
 */
package com.welrovan.smart.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.drawable.BitmapDrawable;
import android.provider.Settings;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;

import com.welrovan.smart.android.backup.CustomExceptionHandler;
import com.welrovan.smart.android.screenlock.ScreenRecieverService;
import com.welrovan.smart.android.settings.AppSettings;
import com.welrovan.smart.android.settings.LockSetting;
import com.welrovan.smart.android.utils.AnimateBitmap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    /**
     * With the agreement box left unticked, pressing launch must show a toast mentioning the
     * Privacy Policy. It must neither start another activity nor finish the splash.
     */
    @Test
    public void untickedLaunchShowsToastAndStays() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        splash.findViewById(R.id.btn_launch).performClick();
        TestSupport.idleFor(500);
        assertTrue(ShadowToast.getTextOfLatestToast().contains("Privacy Policy"));
        assertNull(shadowOf(splash).getNextStartedActivity());
        assertFalse(splash.isFinishing());
    }

    /**
     * The end listener must fire exactly once per run, and the drawable left on the view must keep
     * a bitmap that has not been recycled.
     */
    @Test
    public void logoAnimationEndsOnceAndKeepsItsLastFrameDrawable() {
        ImageView logo = new ImageView(RuntimeEnvironment.getApplication());
        AnimateBitmap animation = new AnimateBitmap(RuntimeEnvironment.getApplication(), logo, 3, 35);
        int[] ends = {0};
        animation.setOnAnimationEndListener(() -> ends[0]++);
        animation.start();
        // 100 ms of idling must be enough for one whole run to end.
        TestSupport.idleFor(100);
        assertEquals(1, ends[0]);
        assertFalse(((BitmapDrawable) logo.getDrawable()).getBitmap().isRecycled());

        animation.start();
        // After a restart, 40 ms must not yet end the run, and no leftover loop from the first run
        // may fire the listener; another 40 ms then ends it.
        TestSupport.idleFor(40);
        assertEquals("a restart runs one frame loop", 1, ends[0]);
        TestSupport.idleFor(40);
        assertEquals(2, ends[0]);
    }

    /**
     * Resolves the LAUNCHER activity from the manifest, as the device would, so the tests follow
     * the manifest rather than a fixed class.
     */
    private static Class<? extends Activity> launcherEntry() throws Exception {
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(BuildConfig.APPLICATION_ID);
        String name = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(main, 0).get(0).activityInfo.name;
        return Class.forName(name).asSubclass(Activity.class);
    }

    /**
     * On a fresh start the entry finishes at once and forwards to SplashActivity. After consent
     * and skip, the splash opens this package's HOME activity, finishes, and records the package
     * as the icon pack. A later launch goes straight to Launcher and keeps an icon pack changed in
     * between.
     */
    @Test
    public void launcherEntryRunsFirstRunOnceThenKeepsTheHomeAndTheme() throws Exception {
        Activity entry = Robolectric.buildActivity(launcherEntry()).create().get();
        assertTrue(entry.isFinishing());
        Intent first = shadowOf(entry).getNextStartedActivity();
        assertEquals(SplashActivity.class.getName(), first.getComponent().getClassName());

        // Built with the forwarded intent so the splash receives what the entry sent.
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, first).setup().get();
        ((CheckBox) splash.findViewById(R.id.cb_agr)).setChecked(true);
        splash.findViewById(R.id.btn_launch).performClick();
        // waitFor polls until the skip button is visible, which shows that consent moved the
        // splash to its permission step.
        TestSupport.waitFor(() -> splash.findViewById(R.id.btn_skip).getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, splash.findViewById(R.id.permission_layout).getVisibility());
        assertTrue(LauncherApplication.consentGranted);

        splash.findViewById(R.id.btn_skip).performClick();
        // 5000 ms of idling lets the skip handling start its activity before the intent is read.
        TestSupport.idleFor(5000);
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertNotNull(next);
        assertTrue(next.hasCategory(Intent.CATEGORY_HOME));
        assertEquals(splash.getPackageName(), next.getPackage());
        assertTrue(splash.isFinishing());
        assertEquals(splash.getPackageName(), AppSettings.get().getIconPack());

        // Setting another package as icon pack checks that the second launch does not overwrite
        // it.
        AppSettings.get().setIconPack("com.other.theme");
        Activity home = Robolectric.buildActivity(launcherEntry()).setup().get();
        assertTrue(home instanceof Launcher);
        assertFalse(home.isFinishing());
        assertEquals("com.other.theme", AppSettings.get().getIconPack());
    }

    /**
     * With POST_NOTIFICATIONS granted, a second press of launch opens a dialog. Its positive
     * button starts a chain of settings screens, and each next screen starts only after the
     * previous one's result arrives with its request code.
     */
    @Test
    public void permissionStepsFollowRequestCodes() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.POST_NOTIFICATIONS);
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        ((CheckBox) splash.findViewById(R.id.cb_agr)).setChecked(true);
        splash.findViewById(R.id.btn_launch).performClick();
        TestSupport.waitFor(() -> splash.findViewById(R.id.btn_skip).getVisibility() == View.VISIBLE);
        splash.findViewById(R.id.btn_launch).performClick();
        TestSupport.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.idleFor(10);

        // Writing settings is granted here, so the chain goes overlay (990), notification access (992), app settings (993).
        String[] steps = {Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS,
                Settings.ACTION_APPLICATION_DETAILS_SETTINGS};
        int[] codes = {990, 992, 993};
        // onActivityResult is protected, so the test calls it through reflection to deliver
        // results as the system would when a settings screen closes.
        Method result = android.app.Activity.class.getDeclaredMethod("onActivityResult", int.class, int.class, Intent.class);
        result.setAccessible(true);
        for (int i = 0; i < steps.length; i++) {
            Intent step = shadowOf(splash).getNextStartedActivity();
            assertNotNull("step " + i, step);
            assertEquals(steps[i], step.getAction());
            // Clears the dialog record before each result, so the latest dialog after the first
            // result is the one that result opened.
            ShadowAlertDialog.reset();
            // Every step is answered as cancelled, and the chain must still move on.
            result.invoke(splash, codes[i], android.app.Activity.RESULT_CANCELED, null);
            // Only the result from the overlay screen brings up a dialog, and its positive button
            // continues the chain.
            if (i == 0) ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
            TestSupport.idleFor(10);
        }
        // After the third step, nothing more may be started.
        assertNull("the chain ends at the app settings", shadowOf(splash).getNextStartedActivity());
    }

    /**
     * The handler must write exactly one report into the CMM_crash folder, containing the
     * exception and the package name. It must then pass the same throwable to the handler that was
     * the default when it was built.
     */
    @Test
    public void crashWritesReportAndHandsOn() throws Exception {
        LauncherApplication app = (LauncherApplication) RuntimeEnvironment.getApplication();
        File dir = new File(app.getFilesDir(), "CMM_crash");
        AtomicReference<Throwable> handedOn = new AtomicReference<>();
        // Set before the CustomExceptionHandler is constructed, so it becomes the handler the
        // crash is passed on to.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> handedOn.set(e));
        CustomExceptionHandler handler = new CustomExceptionHandler(app, dir.getAbsolutePath(), "");
        RuntimeException crash = new RuntimeException("boom");
        handler.uncaughtException(Thread.currentThread(), crash);
        // listFiles returns null if the folder does not exist, and the length check below then
        // fails with an exception.
        File[] reports = dir.listFiles();
        assertEquals(1, reports.length);
        String report = new String(Files.readAllBytes(reports[0].toPath()));
        assertTrue(report.contains("RuntimeException: boom"));
        assertTrue(report.contains(app.getPackageName()));
        assertSame(crash, handedOn.get());
    }

    /**
     * Application start must already have installed the crash handler and created its folder. The
     * lock service must start only when the lock screen is enabled and overlays may be drawn, and
     * onCreate is run again for each case.
     */
    @Test
    public void startInstallsCrashHandlerAndLockServiceOnlyWhenItMayLock() {
        LauncherApplication app = (LauncherApplication) RuntimeEnvironment.getApplication();
        assertTrue(Thread.getDefaultUncaughtExceptionHandler() instanceof CustomExceptionHandler);
        assertTrue(new File(app.getFilesDir(), "CMM_crash").isDirectory());
        // With the settings the test starts from, no service is started.
        assertNull(shadowOf(app).getNextStartedService());

        LockSetting.get().setLockScreenEnable(true);
        app.onCreate();
        // The lock screen is enabled, but without overlay permission no service may start.
        assertNull("no overlay permission", shadowOf(app).getNextStartedService());

        ShadowSettings.setCanDrawOverlays(true);
        app.onCreate();
        // Both conditions now hold, so the screen receiver service must be the one started.
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(ScreenRecieverService.class.getName(), service.getComponent().getClassName());
    }

    /**
     * Installing only a package named after the app with ".pro" appended must leave isProInstalled
     * false.
     */
    @Test
    public void proCheckRefusesWithoutValidator() {
        LauncherApplication app = (LauncherApplication) RuntimeEnvironment.getApplication();
        PackageInfo pro = new PackageInfo();
        pro.packageName = app.getPackageName() + ".pro";
        shadowOf(app.getPackageManager()).installPackage(pro);
        // onCreate runs again so that the check sees the newly installed package.
        app.onCreate();
        assertFalse(LauncherApplication.isProInstalled);
    }
}
