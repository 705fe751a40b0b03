/*
 * Runs the app's entry activity under Robolectric with native graphics and reports what it shows.
 * run picks the activity class and creates it. While the created activity is finishing and has
 * started another activity of this package, run creates that one from the starting intent. It then
 * takes the last one through start, resume and visible, and lets posted work settle. Finally it
 * prints the visible texts, any activity started next, and the path of the saved screenshot.
 */
package com.welrovan.smart.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.welrovan.smart.android.settings.AppSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Starts the app as the device would (the real LauncherApplication, then the manifest's LAUNCHER
 * activity, or the activity named by -Dactivity; -DfirstRunDone=true starts as after the first
 * run), follows it while it finishes by starting another of the app's activities, prints the texts
 * on the screen and writes target/screen.png. Not named like a test, so the test command skips it;
 * see the README.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppRunner {
    @Test
    public void run() throws Exception {
        String name = System.getProperty("activity", "");
        // Runs before any activity is created, so the entry already sees the first launch as done.
        if (Boolean.getBoolean("firstRunDone")) AppSettings.get().setAppFirstLaunch(false);
        Class<? extends Activity> activityClass;
        if (name.isEmpty()) {
            Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(BuildConfig.APPLICATION_ID);
            // Takes the first activity of this package that answers MAIN with LAUNCHER. get(0)
            // throws if the manifest declares none.
            ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(main, 0).get(0);
            activityClass = Class.forName(info.activityInfo.name).asSubclass(Activity.class);
        } else {
            Class<?> found;
            try {
                // A short name such as "SplashActivity" is tried under the application id first;
                // if that class is missing, the name is taken as fully qualified.
                found = Class.forName(BuildConfig.APPLICATION_ID + "." + name);
            } catch (ClassNotFoundException e) {
                found = Class.forName(name);
            }
            activityClass = found.asSubclass(Activity.class);
        }
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(activityClass).create();
        // peek leaves the intent queued so the loop condition can inspect it; the loop body then
        // removes it with getNextStartedActivity.
        Intent started = shadowOf(controller.get()).peekNextStartedActivity();
        // Stops at the first activity that stays open, started nothing, or handed off to a
        // component outside this package.
        while (controller.get().isFinishing() && started != null && started.getComponent() != null
                && BuildConfig.APPLICATION_ID.equals(started.getComponent().getPackageName())) {
            shadowOf(controller.get()).getNextStartedActivity();
            activityClass = Class.forName(started.getComponent().getClassName()).asSubclass(Activity.class);
            // Building with started gives the next activity the same intent and extras the
            // previous one sent.
            controller = Robolectric.buildActivity(activityClass, started).create();
            started = shadowOf(controller.get()).peekNextStartedActivity();
        }
        Activity activity = controller.start().postCreate(null).resume().visible().get();
        // Thirty rounds of TestSupport.idleFor(200), each followed by a 50 ms real sleep, give
        // posted and background work time to finish before the screen is read.
        for (int i = 0; i < 30; i++) {
            TestSupport.idleFor(200);
            Thread.sleep(50);
        }
        View root = activity.getWindow().getDecorView();
        System.out.println("== " + activityClass.getName());
        printTexts(root);
        Intent next = shadowOf(activity).getNextStartedActivity();
        if (next != null) System.out.println("== next activity: " + next);
        // Math.max(1, ...) keeps createBitmap from throwing when the decor view has no width or
        // height yet.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The path is relative to the working directory of the test run.
        File png = new File("target/screen.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("== screenshot: " + png.getAbsolutePath());
    }

    private static void printTexts(View view) {
        // A view that is not VISIBLE returns here, so nothing inside it is printed either.
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            // Children are visited in index order, depth first, so texts print in layout-tree
            // order.
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) printTexts(((ViewGroup) view).getChildAt(i));
        }
    }
}
