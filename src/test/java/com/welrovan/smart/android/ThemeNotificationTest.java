/*
 * Drives the theme-recommendation notification from three sides: the worker started by hand
 * against the catalog synced from the local server, the service started twice, and the scheduling
 * helpers. The checks cover the posted notification, the package recorded in the "_theme"
 * preferences, where a tap leads, and how many runs tagged "notification" WorkManager still holds.
 * Because WorkManager is rebuilt for every test, those queue counts start empty.
 */
package com.welrovan.smart.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import androidx.work.Data;
import androidx.work.ListenableWorker;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.WorkerParameters;
import androidx.work.impl.WorkManagerImpl;
import androidx.work.impl.model.WorkSpec;

import com.google.common.util.concurrent.ListenableFuture;
import com.welrovan.smart.android.gcm.ThemeNotificationService;
import com.welrovan.smart.android.gcm.ThemeNotificationWorker;
import com.welrovan.smart.android.theme.BaseThemeDetailActivity;
import com.welrovan.smart.android.theme.api.db.ThemeEntity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Executors;

@RunWith(RobolectricTestRunner.class)
public class ThemeNotificationTest {

    /**
     * Lists the runs tagged "notification" that are still waiting. Runs that have finished or been
     * cancelled are dropped, so the count is the number still pending.
     */
    private static List<WorkInfo> queued() throws Exception {
        List<WorkInfo> infos = WorkManager.getInstance(RuntimeEnvironment.getApplication()).getWorkInfosByTag("notification").get();
        infos.removeIf(info -> info.getState() != WorkInfo.State.ENQUEUED);
        return infos;
    }

    @Test
    public void workerPostsRecommendationAndQueuesOneFollowUp() throws Exception {
        TestSupport.server();
        // The catalog has to be stored before the worker runs, because the worker picks the theme
        // it recommends from that stored data.
        ThemeStoreTest.sync();
        Context app = RuntimeEnvironment.getApplication();
        WorkManagerImpl wm = WorkManagerImpl.getInstance(app);
        // The executors and worker factory come from the live WorkManager's configuration, so any
        // follow-up the worker schedules goes into the same WorkManager that queued() inspects.
        WorkerParameters params = new WorkerParameters(UUID.randomUUID(), Data.EMPTY, Collections.singleton("notification"),
                new WorkerParameters.RuntimeExtras(), 1, 0, wm.getConfiguration().getExecutor(), wm.getWorkTaskExecutor(),
                wm.getConfiguration().getWorkerFactory(), null, null);
        // startWork is called directly, without enqueueing, so the test decides when the work
        // runs. waitFor then pumps the main looper until the future completes.
        ListenableFuture<ListenableWorker.Result> result = new ThemeNotificationWorker(app, params).startWork();
        TestSupport.waitFor(result::isDone);
        assertEquals(ListenableWorker.Result.success(), result.get());

        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> posted = shadowOf(nm).getAllNotifications();
        assertEquals(1, posted.size());
        Notification notification = posted.get(0);
        String title = notification.extras.getString(Notification.EXTRA_TITLE);
        Set<String> recommended = app.getSharedPreferences("_theme", Context.MODE_PRIVATE).getStringSet("packages_recommended", null);
        assertEquals(1, recommended.size());
        // The tapped intent carries the theme as JSON in "THEME". Its name must match the title,
        // and its package must be the one recorded as recommended.
        ThemeEntity theme = ThemeEntity.fromJSonString(shadowOf(notification.contentIntent).getSavedIntent().getStringExtra("THEME"));
        assertEquals(theme.getName(), title);
        assertTrue(recommended.contains(theme.getPackageName()));
        assertTrue((notification.flags & Notification.FLAG_AUTO_CANCEL) != 0);
        // Exactly one follow-up run must be waiting after a single run.
        assertEquals(1, queued().size());

        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        ResolveInfo screen = app.getPackageManager().resolveActivity(tap, 0);
        assertEquals(BaseThemeDetailActivity.class.getName(), screen.activityInfo.name);

        // Reusing the same parameters posts a second notification. Each notification must still
        // open the theme named in its own title, so the second post has not overwritten the first
        // one's intent extras.
        ListenableFuture<ListenableWorker.Result> again = new ThemeNotificationWorker(app, params).startWork();
        TestSupport.waitFor(again::isDone);
        assertEquals(2, shadowOf(nm).getAllNotifications().size());
        for (Notification each : shadowOf(nm).getAllNotifications()) assertOpensOwnTheme(each);
    }

    private static void assertOpensOwnTheme(Notification notification) throws Exception {
        ThemeEntity theme = ThemeEntity.fromJSonString(shadowOf(notification.contentIntent).getSavedIntent().getStringExtra("THEME"));
        assertEquals(theme.getName(), notification.extras.getString(Notification.EXTRA_TITLE));
    }

    @Test
    public void serviceRecommendationsEachOpenTheirOwnTheme() throws Exception {
        TestSupport.server();
        ThemeStoreTest.sync();
        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        // Each pass builds a fresh service with startId equal to the pass number, then waits for
        // that many notifications. The copy into count exists because the lambda needs an
        // effectively final value.
        for (int posted = 1; posted <= 2; posted++) {
            Robolectric.buildService(ThemeNotificationService.class, new Intent()).create().startCommand(0, posted);
            int count = posted;
            TestSupport.waitFor(() -> shadowOf(nm).getAllNotifications().size() == count);
        }
        for (Notification each : shadowOf(nm).getAllNotifications()) assertOpensOwnTheme(each);
    }

    @Test
    public void scheduleAvoidsQuietHoursAndKeepsOneQueued() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        WorkManagerImpl wm = WorkManagerImpl.getInstance(app);
        // Schedules one run for each delay from 1 to 24 hours; the test expects 24 separate work
        // items.
        for (int hours = 1; hours <= 24; hours++) {
            ThemeNotificationWorker.scheduleNextNotification(app, hours);
        }
        List<WorkInfo> infos = WorkManager.getInstance(app).getWorkInfosByTag("notification").get();
        assertEquals(24, infos.size());
        for (WorkInfo info : infos) {
            // The WorkSpec is fetched on another thread because Room refuses queries on the main
            // thread unless that is allowed.
            WorkSpec spec = Executors.newSingleThreadExecutor()
                    .submit(() -> wm.getWorkDatabase().workSpecDao().getWorkSpec(info.getId().toString())).get();
            Calendar at = Calendar.getInstance();
            // Fire time is now plus the stored initial delay, and its hour must fall between 9 and
            // 21. For example, a delay that lands at 22:30 gives hour 22 and fails.
            at.setTimeInMillis(System.currentTimeMillis() + spec.initialDelay);
            int hour = at.get(Calendar.HOUR_OF_DAY);
            assertFalse("fires at " + hour, hour >= 22 || hour <= 8);
        }

        // With this flag set, scheduleInitialNotification has to cancel the 24 extra runs, leave
        // exactly one queued, and record a non-zero scheduledTime.
        app.getSharedPreferences("_theme_reminder", Context.MODE_PRIVATE).edit().putBoolean("first_is_scheduled2", true).apply();
        ThemeNotificationWorker.scheduleInitialNotification(app);
        assertEquals("the extra queued runs are cancelled", 1, queued().size());
        assertNotEquals(0, app.getSharedPreferences("_theme_reminder", Context.MODE_PRIVATE).getLong("scheduledTime", 0));
    }
}
