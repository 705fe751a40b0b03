/*
 * Drives the launcher activity under Robolectric against a fake package manager to check the home
 * screen: installed apps appear as icons and launch on tap, hidden apps are left out, the
 * set-default reminder and dialog follow the default-home state and a time window, notification
 * counts reach the model and the icon badges, and the themes icon shines after a catalog sync.
 * installApp and noDefaultHome seed package-manager state before a Launcher is built, because each
 * launcher reads that state as it starts. iconOf, badge and shines then read the results back from
 * the workspace.
 */
package com.welrovan.smart.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.widget.TextView;

import com.welrovan.smart.android.settings.AppSettings;
import com.welrovan.smart.android.theme.api.RequestServiceImpl;
import com.welrovan.smart.android.theme.utils.ThemeUtils;
import com.welrovan.smart.android.utils.NotificationData;
import com.welrovan.smart.android.utils.NotificationDataProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class HomeTest {

    /**
     * Runs before every test, so each launcher built here starts with the first-launch flag
     * cleared.
     */
    @Before
    public void pastFirstRun() {
        AppSettings.get().setAppFirstLaunch(false);
    }

    /**
     * Registers a package with one activity named after the package plus ".Main". The label is set
     * on both the application and the activity. The MAIN/LAUNCHER filter is what a launcher query
     * must match for the app to be listed. A repeat call for the same package reuses the activity,
     * because addActivityIfNotPresent adds it only when it is absent.
     */
    static void installApp(String packageName, String label) {
        Context app = RuntimeEnvironment.getApplication();
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.nonLocalizedLabel = label;
        shadowOf(app.getPackageManager()).installPackage(info);
        ComponentName component = new ComponentName(packageName, packageName + ".Main");
        ActivityInfo activity = shadowOf(app.getPackageManager()).addActivityIfNotPresent(component);
        activity.nonLocalizedLabel = label;
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(component, filter);
    }

    /**
     * Returns the first direct child whose text equals the label, or null when none matches. The
     * cast requires every child of the workspace to be a BubbleTextView.
     */
    static BubbleTextView iconOf(Workspace workspace, String label) {
        for (int i = 0; i < workspace.getChildCount(); i++) {
            BubbleTextView view = (BubbleTextView) workspace.getChildAt(i);
            if (view.getText().toString().equals(label)) return view;
        }
        return null;
    }

    @Test
    public void homeListsInstalledAppAndStartsItOnTap() {
        installApp("com.example.notes", "Notes");
        Launcher launcher = Robolectric.buildActivity(Launcher.class).setup().get();
        Workspace workspace = launcher.getWorkspace();
        assertEquals("Themes", ((TextView) workspace.getThemeView()).getText().toString());
        BubbleTextView notes = iconOf(workspace, "Notes");
        assertNotNull(notes);
        // Index 1 of getCompoundDrawables is the top drawable, so this checks that an icon image
        // sits above the label.
        assertNotNull(notes.getCompoundDrawables()[1]);

        notes.performClick();
        // getNextStartedActivity pops the recorded start, so the themes check below sees only the
        // start from the theme view's click.
        Intent started = shadowOf(launcher).getNextStartedActivity();
        assertEquals(new ComponentName("com.example.notes", "com.example.notes.Main"), started.getComponent());

        workspace.getThemeView().performClick();
        assertEquals("com.welrovan.smart.android.settings.ui.ThemesActivity",
                shadowOf(launcher).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void hiddenAppIsLeftOutOfHome() {
        installApp("com.example.notes", "Notes");
        installApp("com.example.mail", "Mail");
        // The hidden set is stored before the launcher is built, so the icons created during setup
        // already leave Notes out.
        AppSettings.get().setHiddenApps(Collections.singleton("com.example.notes"));
        Launcher launcher = Robolectric.buildActivity(Launcher.class).setup().get();
        assertNull(iconOf(launcher.getWorkspace(), "Notes"));
        assertNotNull(iconOf(launcher.getWorkspace(), "Mail"));
    }

    /**
     * Reads the private badgeCount field of the icon with this label, so the label must match an
     * icon on the workspace. The tests read -1 as a dot and a positive value as a count.
     */
    private static int badge(Launcher launcher, String label) {
        return ReflectionHelpers.getField(iconOf(launcher.getWorkspace(), label), "badgeCount");
    }

    static final Intent HOME = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME);

    /**
     * Another home app is installed and none is chosen: HOME resolves to the system's chooser.
     */
    static void noDefaultHome() {
        ResolveInfo chooser = new ResolveInfo();
        chooser.activityInfo = new ActivityInfo();
        // Registering the chooser under the package name "android" lets
        // removeResolveInfosForIntent(HOME, "android") drop it later. The tests use that removal
        // to make the launcher the default home.
        chooser.activityInfo.packageName = "android";
        chooser.activityInfo.name = "com.android.internal.app.ResolverActivity";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(HOME, chooser);
    }

    @Test
    public void loadFifteenMinutesLaterShowsSetDefaultDialogAndPostsReminder() {
        noDefaultHome();
        Robolectric.buildActivity(Launcher.class).setup();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        assertNotNull(shadowOf(nm).getNotification(R.id.ID_new_reminder));

        // A second load straight after the first is within the window, so no dialog shows.
        Robolectric.buildActivity(Launcher.class).setup();
        assertNull("not within 15 minutes of the last load", ShadowAlertDialog.getLatestAlertDialog());

        // Back-dates the stored last launch by 16 minutes (16 × 60,000 = 960,000 ms). That is past
        // the 15-minute window of 900,000 ms, so the next load shows the set-default dialog. The
        // file and key names must match the ones the launcher reads.
        RuntimeEnvironment.getApplication().getSharedPreferences("_welcome", Context.MODE_PRIVATE).edit()
                .putLong("last_launch_time", System.currentTimeMillis() - 16 * 60_000L).apply();
        Robolectric.buildActivity(Launcher.class).setup();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(dialog);
        assertTrue(dialog.isShowing());
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.dialog_setdefault_message),
                shadowOf(dialog).getMessage().toString());
    }

    @Test
    public void reminderIsCancelledOnceDefault() {
        Context app = RuntimeEnvironment.getApplication();
        noDefaultHome();
        Robolectric.buildActivity(Launcher.class).setup();
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNotNull(shadowOf(nm).getNotification(R.id.ID_new_reminder));
        // With the chooser entry gone, HOME no longer resolves to the system chooser. The next
        // launcher therefore counts as default and takes the reminder down.
        shadowOf(app.getPackageManager()).removeResolveInfosForIntent(HOME, "android");
        Robolectric.buildActivity(Launcher.class).setup();
        assertNull(shadowOf(nm).getNotification(R.id.ID_new_reminder));
        assertNull("no set-default prompt once default", ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void unreadBroadcastsBadgeSettingsAndThemesIcons() {
        noDefaultHome();
        Launcher launcher = Robolectric.buildActivity(Launcher.class).setup().get();
        TestSupport.idleFor(100);
        assertEquals("dot without the listener while not default", -1, badge(launcher, "Settings"));

        assertTrue(ThemeUtils.get().sendPref(launcher, 55));
        TestSupport.idleFor(100);
        assertEquals(7, badge(launcher, "Themes"));

        shadowOf(launcher.getPackageManager()).removeResolveInfosForIntent(HOME, "android");
        // A fresh launcher is built because the default state is read at start. With no chooser
        // left, the Settings badge drops from the dot to 0.
        Launcher again = Robolectric.buildActivity(Launcher.class).setup().get();
        TestSupport.idleFor(100);
        assertEquals(0, badge(again, "Settings"));
    }

    @Test
    public void reminderTapOnRunningHomeShowsSetDefaultDialog() {
        noDefaultHome();
        ActivityController<Launcher> home = Robolectric.buildActivity(Launcher.class).setup();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        Notification reminder = shadowOf(nm).getNotification(R.id.ID_new_reminder);
        // Delivers the reminder's saved intent to the already running launcher through
        // onNewIntent, and expects the dialog to come from that path.
        home.newIntent(shadowOf(reminder.contentIntent).getSavedIntent());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(dialog);
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.dialog_setdefault_message),
                shadowOf(dialog).getMessage().toString());
    }

    @Test
    public void postedCountReachesModelAndIcon() {
        installApp("com.example.mail", "Mail");
        Launcher launcher = Robolectric.buildActivity(Launcher.class).setup().get();
        NotificationDataProvider provider = launcher.getModel().getNotificationDataProvider();
        // A false flag adds each key to the package's count, so two distinct keys give 2.
        provider.onNotificationPosted("com.example.mail", new NotificationData("com.example.mail", "k1"), false);
        provider.onNotificationPosted("com.example.mail", new NotificationData("com.example.mail", "k2"), false);
        TestSupport.idleFor(100);
        assertEquals(2, launcher.getModel().getCount("com.example.mail"));
        assertEquals(2, badge(launcher, "Mail"));

        provider.onNotificationRemoved("com.example.mail", "k1");
        TestSupport.idleFor(100);
        assertEquals(1, badge(launcher, "Mail"));
        provider.onNotificationRemoved("com.example.mail", "");
        TestSupport.idleFor(100);
        assertEquals(0, launcher.getModel().getCount("com.example.mail"));
    }

    @Test
    public void appendReplacesWhileMergeKeepsKeys() {
        // A bare model with no launcher; each count is read straight after the call, with no
        // idling.
        LauncherModel model = new LauncherModel();
        NotificationDataProvider provider = model.getNotificationDataProvider();
        provider.onNotificationPosted("p", new NotificationData("p", "a"), false);
        provider.onNotificationPosted("p", new NotificationData("p", "b"), false);
        assertEquals(2, model.getCount("p"));
        // A true flag replaces the package's keys, so after keys a and b, posting c leaves a count
        // of 1.
        provider.onNotificationPosted("p", new NotificationData("p", "c"), true);
        assertEquals(1, model.getCount("p"));
        // A full refresh carrying only q adds q without dropping p's remaining key, so both counts
        // read 1.
        provider.onNotificationFullRefresh(Collections.singletonList(new NotificationData("q", "x")));
        assertEquals(1, model.getCount("q"));
        assertEquals(1, model.getCount("p"));
    }

    /**
     * The top compound drawable of the theme view being a ShineDrawable is how these tests detect
     * the new-themes highlight.
     */
    private static boolean shines(Launcher launcher) {
        View themes = launcher.getWorkspace().getThemeView();
        return ((TextView) themes).getCompoundDrawables()[1] instanceof com.welrovan.smart.android.blur.ShineDrawable;
    }

    @Test
    public void catalogSyncWithNewThemesShinesThemesIconUntilOpened() throws Exception {
        TestSupport.server();
        Launcher launcher = Robolectric.buildActivity(Launcher.class).setup().get();
        TestSupport.waitFor(() -> shines(launcher));
        launcher.getWorkspace().getThemeView().performClick();
        assertFalse(shines(launcher));

        // Resetting the static time to 0 and waiting until it changes shows that the second
        // launcher has made a fresh request. The sleep and the idle give its result time to reach
        // the view before the final check. No new themes have been stored since the first sync, so
        // the icon stays plain.
        RequestServiceImpl.time = 0;
        Launcher later = Robolectric.buildActivity(Launcher.class).setup().get();
        TestSupport.waitFor(() -> RequestServiceImpl.time != 0);
        Thread.sleep(200);
        TestSupport.idleFor(10);
        assertFalse("nothing new stored", shines(later));
    }
}
