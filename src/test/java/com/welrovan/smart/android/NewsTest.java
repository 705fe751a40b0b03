/*
 * Checks the news and game entry points on the launcher. The game button shows an agreement notice
 * until the notice is accepted, and then opens the game URL in the in-app browser. The heading
 * names the city taken from stored IP data, and links and buttons open the expected screens. Game
 * state lives in a private preferences file that the tests seed or read through gameZop.
 */
package com.welrovan.smart.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.welrovan.smart.android.news.FullNewsActivity;
import com.welrovan.smart.android.settings.AppSettings;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class NewsTest {

    @Before
    public void pastFirstRun() {
        AppSettings.get().setAppFirstLaunch(false);
    }

    /**
     * Opens the same private preferences file that holds the game URL, the agreement flag and the
     * IP data.
     */
    private static SharedPreferences gameZop(Activity activity) {
        return activity.getSharedPreferences("GameZop", Activity.MODE_PRIVATE);
    }

    @Test
    public void gameNoticeStoresAgreementAndOpensGame() {
        Launcher launcher = Robolectric.buildActivity(Launcher.class).setup().get();
        // Seeds a game URL so the tap gets past the loading check and reaches the notice.
        gameZop(launcher).edit().putString("game_url", "http://127.0.0.1:8787/games/index.html").apply();
        launcher.findViewById(R.id.fab_to_game).performClick();
        Dialog notice = ShadowDialog.getLatestDialog();
        assertTrue(notice.isShowing());
        ((CheckBox) notice.findViewById(R.id.check)).setChecked(true);
        // The box is ticked before agree is pressed. Agreeing both stores eula_accepted and starts
        // the game in FullNewsActivity, with the URL passed as news_url.
        notice.findViewById(R.id.btn_agree).performClick();
        assertFalse(notice.isShowing());
        assertTrue(gameZop(launcher).getBoolean("eula_accepted", false));
        Intent game = shadowOf(launcher).getNextStartedActivity();
        assertEquals(FullNewsActivity.class.getName(), game.getComponent().getClassName());
        assertEquals("http://127.0.0.1:8787/games/index.html", game.getStringExtra("news_url"));

        // With eula_accepted stored, a second tap starts the game without the notice.
        launcher.findViewById(R.id.fab_to_game).performClick();
        assertNotNull("no notice once agreed", shadowOf(launcher).getNextStartedActivity());
    }

    @Test
    public void readMoreOpensTerms() {
        Launcher launcher = Robolectric.buildActivity(Launcher.class).setup().get();
        FullNewsActivity.openGameZop("http://127.0.0.1:8787/games/index.html", launcher);
        ShadowDialog.getLatestDialog().findViewById(R.id.readmore).performClick();
        assertEquals("file:///android_asset/eula.html", shadowOf(launcher).getNextStartedActivity().getStringExtra("news_url"));
    }

    @Test
    public void homeFetchesIpDataSoHeadingNamesCityAndFirstGameTapOpensNotice() throws Exception {
        TestSupport.server();
        Launcher launcher = Robolectric.buildActivity(Launcher.class).setup().get();
        // Waits until the server response has stored an http game URL; the test then reads the
        // ip_data stored alongside it.
        TestSupport.waitFor(() -> gameZop(launcher).getString("game_url", "").startsWith("http"));
        // Takes the English city name from city.names.en in the stored IP data and expects the
        // heading formatted with it.
        String city = new JSONObject(gameZop(launcher).getString("ip_data", null)).getJSONObject("city").getJSONObject("names").getString("en");
        assertEquals(launcher.getString(R.string.trending_in, city), ((TextView) launcher.findViewById(R.id.trending_title)).getText().toString());
        launcher.findViewById(R.id.fab_to_game).performClick();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // No agreement is stored in this test, so the tap shows the notice and starts nothing.
        assertNull(shadowOf(launcher).getNextStartedActivity());
    }

    @Test
    public void gameTapBeforeGamesLoadOnlyToasts() {
        Launcher launcher = Robolectric.buildActivity(Launcher.class).setup().get();
        // Called with no game URL, the helper only shows a toast and starts nothing.
        FullNewsActivity.openGameZop("", launcher);
        assertEquals("Loading games info, Retry in few seconds", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(launcher).getNextStartedActivity());
    }

    @Test
    public void linkWithoutCustomTabsOpensInAppBrowser() {
        Launcher launcher = Robolectric.buildActivity(Launcher.class).setup().get();
        // Custom tabs are not available here, so the link falls back to FullNewsActivity. Building
        // that activity from the recorded intent then checks that the URL reaches its WebView.
        FullNewsActivity.openLink(launcher, "News", "https://example.com/story");
        Intent page = shadowOf(launcher).getNextStartedActivity();
        assertEquals(FullNewsActivity.class.getName(), page.getComponent().getClassName());

        FullNewsActivity browser = Robolectric.buildActivity(FullNewsActivity.class, page).setup().get();
        assertEquals("https://example.com/story", shadowOf((android.webkit.WebView) browser.findViewById(R.id.newswebview)).getLastLoadedUrl());
    }

    @Test
    public void newsButtonsReachTheirScreens() {
        Launcher launcher = Robolectric.buildActivity(Launcher.class).setup().get();
        launcher.findViewById(R.id.btn_open_settings).performClick();
        assertEquals("com.welrovan.smart.android.settings.ui.SettingsActivity",
                shadowOf(launcher).getNextStartedActivity().getComponent().getClassName());
        launcher.findViewById(R.id.mt_searchbar).performClick();
        assertEquals(FullNewsActivity.class.getName(), shadowOf(launcher).getNextStartedActivity().getComponent().getClassName());
    }
}
