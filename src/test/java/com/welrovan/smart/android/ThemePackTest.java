/*
 * Covers how theme packs are applied and read. It follows the first-run path from the splash
 * screen through ApplyThemeActivity to the home screen, applies a package that is not installed,
 * reads colours and drawables from the packs shipped in this app, and resets to the default theme.
 * WallpaperShadow records any wallpaper bitmap that gets set, which is how the tests tell whether
 * a wallpaper was applied.
 */
package com.welrovan.smart.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Color;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.welrovan.smart.android.diy.LockPack;
import com.welrovan.smart.android.diy.ThemeHelper;
import com.welrovan.smart.android.settings.AppSettings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = WallpaperShadow.class)
public class ThemePackTest {

    /**
     * WallpaperShadow.bitmap is static, so it is cleared before each test; otherwise a bitmap from
     * an earlier test would make the wallpaper checks pass.
     */
    @Before
    public void noWallpaper() {
        WallpaperShadow.bitmap = null;
    }

    @Test
    public void queuedPackAtFirstRunIsAppliedAndHomeShows() {
        Context app = RuntimeEnvironment.getApplication();
        // Another package is set first, so the later check proves the apply step switched the icon
        // pack to this app's own package.
        AppSettings.get().setIconPack("com.other.theme");
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).create().get();
        // The splash screen is asked to open this app's own package; the activity it starts is
        // taken as the intent that applies the theme.
        splash.openActivity(app.getPackageName());
        Intent apply = shadowOf(splash).getNextStartedActivity();
        ActivityController<ApplyThemeActivity> controller = Robolectric.buildActivity(ApplyThemeActivity.class, apply).setup();
        // The theme is applied asynchronously, so the test waits, pumping the main looper, until
        // the activity begins finishing.
        TestSupport.waitFor(() -> controller.get().isFinishing());
        assertEquals(app.getPackageName(), AppSettings.get().getIconPack());
        assertTrue(ThemeHelper.get().isLoaded());
        assertEquals("wallpaper_default", ThemeHelper.get().getTheme().wallpaper);
        assertNotNull(WallpaperShadow.bitmap);
        assertHomeShows(controller.get());
    }

    /**
     * Shared ending for both apply paths. The first-launch flag must be cleared, the next activity
     * must be Launcher, and the Launcher built from that intent must stay open with a theme view
     * in its workspace.
     */
    private static void assertHomeShows(ApplyThemeActivity apply) {
        assertFalse(AppSettings.get().isAppFirstLaunch());
        Intent next = shadowOf(apply).getNextStartedActivity();
        assertEquals(Launcher.class.getName(), next.getComponent().getClassName());
        Launcher home = Robolectric.buildActivity(Launcher.class, next).setup().get();
        assertFalse(home.isFinishing());
        assertNotNull(home.getWorkspace().getThemeView());
    }

    @Test
    public void unknownPackageAppliesNothingAndHomeShows() {
        Context app = RuntimeEnvironment.getApplication();
        // For a package that is not installed, the activity is already finishing right after
        // setup, with no waiting. The icon pack stays this app's package and no wallpaper is set.
        ActivityController<ApplyThemeActivity> controller = Robolectric.buildActivity(ApplyThemeActivity.class,
                new Intent(app, ApplyThemeActivity.class).putExtra("package", "com.not.installed")).setup();
        assertTrue(controller.get().isFinishing());
        assertEquals(app.getPackageName(), AppSettings.get().getIconPack());
        assertNull(WallpaperShadow.bitmap);
        assertHomeShows(controller.get());
    }

    @Test
    public void lockPackReadsShippedLockscreen() {
        Context app = RuntimeEnvironment.getApplication();
        LockPack pack = LockPack.loadAndGetLockPack(app, app.getPackageName());
        assertEquals(0xFF1A237E, pack.getColor("background", Color.BLACK));
        // The shipped shadow value has no leading '#', so getColor falls back to the default it is
        // given.
        assertEquals("value without #", Color.BLACK, pack.getColor("shadow", Color.BLACK));
        assertNotNull(pack.loadDrawable("unlock"));
        // A drawable name the pack lacks yields null rather than an exception.
        assertNull(pack.loadDrawable("missing"));
    }

    @Test
    public void themePackAnswersShippedThemeAndDefaults() {
        Context app = RuntimeEnvironment.getApplication();
        ThemeHelper.get().loadTheme(app, app.getPackageName());
        assertEquals(Color.WHITE, ThemeHelper.get().getTheme().getColor("label", Color.RED));
        // A key the theme lacks returns the supplied default, here red.
        assertEquals(Color.RED, ThemeHelper.get().getTheme().getColor("missing", Color.RED));
        assertNotNull(ThemeHelper.get().getAllAppsIcon());
        assertNotNull(ThemeHelper.get().getThemeWallpaper());
    }

    @Test
    public void resetToDefaultMakesOwnPackageTheThemeAndBroadcasts() {
        Context app = RuntimeEnvironment.getApplication();
        AppSettings.get().setIconPack("com.other.theme");
        // A one-element array lets the anonymous receiver record the call from inside its method.
        boolean[] reset = {false};
        LocalBroadcastManager.getInstance(app).registerReceiver(new android.content.BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                reset[0] = true;
            }
        }, new android.content.IntentFilter("com.welrovan.smart.android.action.THEME_RESET"));
        ThemeHelper.resetToDefault(app);
        // LocalBroadcastManager delivers through a main-thread handler, so the looper must run
        // before the receiver's flag can be checked.
        TestSupport.idleFor(10);
        assertEquals(app.getPackageName(), AppSettings.get().getIconPack());
        assertTrue(reset[0]);
        // The reset must send both the theme-changed broadcast and the lock-reload broadcast on
        // the application context.
        List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        assertTrue(sent.stream().anyMatch(i -> "com.welrovan.smart.android.intent.action.THEME_CHANGED".equals(i.getAction())));
        assertTrue(sent.stream().anyMatch(i -> "com.welrovan.smart.android.action.ACTION_RELOAD_LOCK".equals(i.getAction())));
    }

    @Test
    public void resetWithPackOfAnotherPackageTellsThisApp() {
        Context app = RuntimeEnvironment.getApplication();
        PackageInfo pack = new PackageInfo();
        pack.packageName = "com.other.theme";
        // Installing the other package makes it a real, resolvable pack before reset runs.
        shadowOf(app.getPackageManager()).installPackage(pack);
        AppSettings.get().setIconPack("com.other.theme");
        ThemeHelper.get().reset(app);
        Intent changed = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
                .filter(i -> "com.welrovan.smart.android.intent.action.THEME_CHANGED".equals(i.getAction())).findFirst().get();
        // The theme-changed broadcast is restricted to this app's package, so only this app
        // receives it.
        assertEquals(app.getPackageName(), changed.getPackage());
    }
}
