/*
 * Builds SettingsActivity and checks its switches, its share link, the lock-screen sub-page and ad
 * loading. Rows are found by their visible text through a recursive search rather than by id.
 * Static no-fill flags on the ad view classes steer which banner network ends up in the ad
 * container.
 */
package com.welrovan.smart.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.Switch;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;
import com.inmobi.ads.InMobiBanner;
import com.inmobi.sdk.InMobiSdk;
import com.unity3d.mediation.banner.LevelPlayBannerAdView;
import com.welrovan.smart.android.settings.AppSettings;
import com.welrovan.smart.android.settings.ui.SettingsActivity;
import com.welrovan.smart.android.utils.InMobiSettingsManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /**
     * Resets the static no-fill flags after each test, so a failing network set by one test does
     * not carry into the next.
     */
    @After
    public void fill() {
        AdView.noFill = false;
        InMobiBanner.noFill = false;
    }

    /**
     * Depth-first search that returns the first TextView, in child order, whose text equals the
     * string, or null if there is none. Switch extends TextView, so a switch is matched by its own
     * label and can be cast back.
     */
    private static View find(View root, String text) {
        if (root instanceof TextView && ((TextView) root).getText().toString().equals(text)) return root;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = find(((ViewGroup) root).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /**
     * Resolves the string resource and searches only the settings content view.
     */
    private static View find(SettingsActivity activity, int text) {
        return find(activity.findViewById(R.id.content_settings), activity.getString(text));
    }

    @Test
    public void darkSwitchRecreatesWithDarkTheme() {
        ActivityController<SettingsActivity> controller = Robolectric.buildActivity(SettingsActivity.class).setup();
        assertFalse(SettingsActivity.isDark);
        ((Switch) find(controller.get(), R.string.setting_dark)).setChecked(true);
        // Idles so the recreation triggered by the switch has happened; controller.get() below
        // then returns the new instance.
        TestSupport.idleFor(100);
        assertTrue(SettingsActivity.isDark);
        assertTrue(RuntimeEnvironment.getApplication().getSharedPreferences("_theme", 0).getBoolean("dark", false));
        SettingsActivity recreated = controller.get();
        // isLightTheme being false on the recreated theme shows that the dark theme was applied.
        android.content.res.TypedArray a = recreated.getTheme().obtainStyledAttributes(new int[]{androidx.appcompat.R.attr.isLightTheme});
        assertFalse(a.getBoolean(0, true));
        a.recycle();
        assertTrue(((Switch) find(recreated, R.string.setting_dark)).isChecked());
    }

    @Test
    public void opensTitledSettingsAndSharesStoreLink() {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        assertEquals("Settings", settings.getTitle().toString());
        find(settings, R.string.setting_share).performClick();
        Intent chooser = shadowOf(settings).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the share intent in EXTRA_INTENT, and the store link is expected
        // inside its text, followed by a quote mark.
        String text = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(text.contains("https://play.google.com/store/apps/details?id=com.welrovan.smart.android\""));
    }

    @Test
    public void switchesStoreSettings() {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        ((Switch) find(settings, R.string.setting_weather)).setChecked(false);
        assertFalse(AppSettings.get().isDesktopWeatherInfo());
    }

    @Test
    public void lockScreenEntryOpensAndBackReturnsToMainList() {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        find(settings, R.string.setting_lockscreen).performClick();
        TestSupport.idleFor(100);
        // The sub-page is a fragment under tag_lockscreen, and the title switches to its name.
        // Back pops the fragment and restores the main list and its title.
        assertNotNull(settings.getSupportFragmentManager().findFragmentByTag("tag_lockscreen"));
        assertEquals(settings.getString(R.string.setting_lockscreen), settings.getTitle().toString());

        settings.onBackPressed();
        TestSupport.idleFor(100);
        assertEquals(null, settings.getSupportFragmentManager().findFragmentByTag("tag_lockscreen"));
        assertNotNull(find(settings, R.string.setting_dark));
        assertEquals(settings.getString(R.string.title_cmm_setting), settings.getTitle().toString());
    }

    @Test
    public void freshInMobiInterstitialCountsAsLoaded() {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // Waits for the SDK to report itself initialised before init is called.
        TestSupport.waitFor(InMobiSdk::isSDKInitialized);
        InMobiSettingsManager.instance().init(settings);
        TestSupport.idleFor(10);
        assertTrue(InMobiSettingsManager.isInMobiLoaded());
    }

    @Test
    public void bannerFallsThroughToNextNetworkOnFailure() {
        // The flags are set before each activity is built, so the banner chain sees them from the
        // start. With the first network failing, the container holds an InMobiBanner; with both
        // failing, it holds a LevelPlay banner.
        AdView.noFill = true;
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        FrameLayout ads = settings.findViewById(R.id.ad_parent);
        TestSupport.waitFor(() -> ads.getChildCount() == 1 && ads.getChildAt(0) instanceof InMobiBanner);

        InMobiBanner.noFill = true;
        SettingsActivity next = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        FrameLayout nextAds = next.findViewById(R.id.ad_parent);
        TestSupport.waitFor(() -> nextAds.getChildCount() == 1 && nextAds.getChildAt(0) instanceof LevelPlayBannerAdView);
    }
}
