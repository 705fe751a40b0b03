/*
 * Exercises the lock screen overlay's notification list by posting StatusBarNotifications straight
 * into the listener service and reading rows back from the lock view's RecyclerView. The shared
 * ScreenLock singleton is shown before any post. After each post the list is measured and laid out
 * again, so new rows exist as child views. Private fields are reached by reflection where no
 * accessor exists. Other tests cover the header without notification access, swipe and clear-all
 * dismissal, and showing the lock on screen-off only when it is enabled.
 */
package com.welrovan.smart.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Process;
import android.service.notification.StatusBarNotification;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.welrovan.smart.android.screenlock.NLService;
import com.welrovan.smart.android.screenlock.ScreenRecieverService;
import com.welrovan.smart.android.screenlock.locker.ScreenLock;
import com.welrovan.smart.android.settings.LockSetting;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class LockScreenTest {

    /**
     * Builds a notification whose ongoing flag is the inverse of clearable. The id is also used as
     * the post time, so a higher id counts as newer. The uid, pid and score are 0, and the tag is
     * null.
     */
    private static StatusBarNotification post(NLService service, String pkg, int id, String title, boolean clearable) {
        Context app = RuntimeEnvironment.getApplication();
        Notification n = new Notification.Builder(app, "c").setContentTitle(title).setContentText("text " + id)
                .setSmallIcon(R.drawable.ic_launcher_home).setOngoing(!clearable).build();
        StatusBarNotification sbn = new StatusBarNotification(pkg, pkg, id, null, 0, 0, 0, n, Process.myUserHandle(), id);
        service.onNotificationPosted(sbn);
        return sbn;
    }

    /**
     * Reads the private root view of the singleton lock, so every helper here looks at the same
     * overlay.
     */
    private static View lockView() {
        return ReflectionHelpers.getField(ScreenLock.get(RuntimeEnvironment.getApplication()), "root");
    }

    private static RecyclerView showLock() {
        ScreenLock lock = ScreenLock.get(RuntimeEnvironment.getApplication());
        lock.show();
        TestSupport.idleFor(100);
        RecyclerView list = lockView().findViewById(R.id.recycler_lock_notifications);
        relayout(list);
        return list;
    }

    /**
     * Measures and lays out the list at an exact 1080 by 1920, so RecyclerView binds adapter rows
     * into child views. Without this layout pass, getChildCount would not reflect the posted rows.
     */
    private static void relayout(RecyclerView list) {
        TestSupport.idleFor(100);
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
    }

    @Test
    public void postedNotificationsShowAsRowsAndCount() {
        NLService service = Robolectric.buildService(NLService.class).create().get();
        RecyclerView list = showLock();
        post(service, "com.example.chat", 1, "Ann", true);
        post(service, "com.example.chat", 2, "Bob", true);
        relayout(list);
        // The adapter count and the laid-out children both match the two posts, and the same count
        // reaches the launcher model for the package.
        assertEquals(2, list.getAdapter().getItemCount());
        assertEquals(2, list.getChildCount());
        assertEquals(2, LauncherAppState.getInstance().getModel().getCount("com.example.chat"));
    }

    /**
     * Samples pixel (1,1) of the row icon, which must be a BitmapDrawable. The posters'
     * single-colour icons make any pixel show the expected colour.
     */
    private static int iconColour(View row) {
        Drawable icon = ((ImageView) row.findViewById(R.id.im_notification_icon)).getDrawable();
        return ((BitmapDrawable) icon).getBitmap().getPixel(1, 1);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void rowsShowPostersIconsAndTextsInTheBackgroundsContrast() {
        Context app = RuntimeEnvironment.getApplication();
        HomeTest.installApp("com.example.chat", "Chat");
        HomeTest.installApp("com.example.mail", "Mail");
        shadowOf(app.getPackageManager()).setApplicationIcon("com.example.chat", new ColorDrawable(Color.RED));
        shadowOf(app.getPackageManager()).setApplicationIcon("com.example.mail", new ColorDrawable(Color.GREEN));
        LockSetting.get().setNotificationBackgroundColor(0xFFF2EBD9);
        NLService service = Robolectric.buildService(NLService.class).create().get();
        RecyclerView list = showLock();
        post(service, "com.example.chat", 1, "Ann", true);
        post(service, "com.example.mail", 2, "Bill", true);
        relayout(list);
        // Mail was posted with id 2, so it has the later post time and is expected in row 0, with
        // Chat in row 1.
        assertEquals("newest first", Color.GREEN, iconColour(list.getChildAt(0)));
        assertEquals(Color.RED, iconColour(list.getChildAt(1)));
        TextView title = list.getChildAt(0).findViewById(R.id.tv_notification_title);
        assertEquals(Color.BLACK, title.getCurrentTextColor());
    }

    @Test
    public void withoutNotificationAccessNoHeaderShows() {
        // No NLService is created here, so the lock is shown without notification access.
        showLock();
        assertEquals(View.INVISIBLE, lockView().findViewById(R.id.notification_container).getVisibility());
    }

    @Test
    public void swipeClearsDismissableRowOnly() throws Exception {
        NLService service = Robolectric.buildService(NLService.class).create().get();
        RecyclerView list = showLock();
        post(service, "com.example.chat", 1, "Ann", true);
        post(service, "com.example.music", 2, "Playing", false);
        relayout(list);
        ItemTouchHelper.Callback swipe = swipeCallback();
        // Swipes from the last row to the first, so a removed row cannot shift the positions of
        // rows not yet swiped. Only the ongoing row is expected to remain.
        for (int i = list.getChildCount() - 1; i >= 0; i--) {
            swipe.onSwiped(list.getChildViewHolder(list.getChildAt(i)), ItemTouchHelper.LEFT);
        }
        relayout(list);
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals("Playing", ((android.widget.TextView) list.getChildAt(0).findViewById(R.id.tv_notification_title)).getText().toString());
    }

    @Test
    public void clearAllEmptiesList() {
        NLService service = Robolectric.buildService(NLService.class).create().get();
        RecyclerView list = showLock();
        post(service, "com.example.chat", 1, "Ann", true);
        post(service, "com.example.chat", 2, "Bob", true);
        relayout(list);
        View clearAll = lockView().findViewById(R.id.im_clear_all_notification);
        assertEquals(View.VISIBLE, clearAll.getVisibility());
        clearAll.performClick();
        relayout(list);
        assertEquals(0, list.getAdapter().getItemCount());
    }

    @Test
    public void screenOffBringsLockOnlyWhenEnabled() {
        Context app = RuntimeEnvironment.getApplication();
        Robolectric.buildService(ScreenRecieverService.class).create();
        // Overlay permission is granted first, so the screen-off path depends only on the lock
        // setting.
        ShadowSettings.setCanDrawOverlays(true);
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        TestSupport.idleFor(100);
        assertFalse(ScreenLock.get(app).isShowing());

        LockSetting.get().setLockScreenEnable(true);
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        TestSupport.idleFor(100);
        assertTrue(ScreenLock.get(app).isShowing());
        lockView().findViewById(R.id.im_lock_unlock).performClick();
        assertFalse(ScreenLock.get(app).isShowing());
    }

    /**
     * Reaches the ItemTouchHelper that the controller keeps in its private itemTouchHelper field,
     * then that helper's private mCallback field, so swipes can be sent without touch events. Both
     * field names must match the classes on the classpath.
     */
    private static ItemTouchHelper.Callback swipeCallback() throws Exception {
        Object controller = ScreenLock.get(RuntimeEnvironment.getApplication()).getController();
        Field helperField = controller.getClass().getDeclaredField("itemTouchHelper");
        helperField.setAccessible(true);
        Object helper = helperField.get(controller);
        Field callbackField = ItemTouchHelper.class.getDeclaredField("mCallback");
        callbackField.setAccessible(true);
        return (ItemTouchHelper.Callback) callbackField.get(helper);
    }
}
