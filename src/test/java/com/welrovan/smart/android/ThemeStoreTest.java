/*
 * Tests the theme store against the local server's catalog. Syncing fills ThemesDatabase and
 * ThemeUtils' saved response, and the store, search and detail screens are then built from that
 * data. Premium themes unlock through the rewarded-ad result sent back from the detail screen.
 * Other tests check how IronSource is resumed, where the offline lookup runs, the daily
 * recommendation dialog and pro mode. Static flags set in a test, such as
 * LauncherApplication.consentGranted, are cleared again by SingletonReset, and
 * RewardedAd.failToShow is cleared here after each test.
 */
package com.welrovan.smart.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.ads.rewarded.RewardedAd;
import com.ironsource.mediationsdk.IronSource;
import com.welrovan.smart.android.settings.ui.ThemesActivity;
import com.welrovan.smart.android.theme.BaseThemeDetailActivity;
import com.welrovan.smart.android.theme.SearchThemeActivity;
import com.welrovan.smart.android.theme.api.AppExecutors;
import com.welrovan.smart.android.theme.api.RequestService;
import com.welrovan.smart.android.theme.api.RequestServiceImpl;
import com.welrovan.smart.android.theme.api.db.ThemeEntity;
import com.welrovan.smart.android.theme.api.db.ThemesDatabase;
import com.welrovan.smart.android.theme.utils.AppModel;
import com.welrovan.smart.android.theme.utils.CatItem;
import com.welrovan.smart.android.theme.utils.ThemeUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class ThemeStoreTest {

    /**
     * The server runs once per JVM; later calls return straight away or find the port already
     * taken.
     */
    @Before
    public void server() throws Exception {
        TestSupport.server();
    }

    @After
    public void showable() {
        RewardedAd.failToShow = false;
    }

    /**
     * Runs one catalog load and returns its categories, blocking only until setResult delivers
     * them. A sync error fails the test with the listener's message. ThemeNotificationTest also
     * calls this to fill the database.
     */
    static List<CatItem> sync() {
        AtomicReference<List<CatItem>> result = new AtomicReference<>();
        RequestServiceImpl.get().loadThemes(RuntimeEnvironment.getApplication(), new RequestService.IThemeSyncListener() {
            @Override
            public void onError(String message, List<ThemeEntity> installedThemes) {
                throw new AssertionError(message);
            }

            @Override
            public void setResult(AppModel appModel, ArrayList<CatItem> categories, boolean fromServer) {
                result.set(categories);
            }
        });
        // The result may be set off the main thread, so the AtomicReference carries it across
        // threads. waitFor gives up after ten seconds.
        TestSupport.waitFor(() -> result.get() != null);
        return result.get();
    }

    /**
     * Looks up a stored theme by exact name in a linear scan of all themes; an AssertionError
     * carrying the name stands in for no match.
     */
    private static ThemeEntity stored(String name) {
        for (ThemeEntity theme : ThemesDatabase.getInstance(RuntimeEnvironment.getApplication()).themesDao().getAllThemes()) {
            if (theme.getName().equals(name)) return theme;
        }
        throw new AssertionError(name);
    }

    @Test
    public void syncStoresCatalogAndQueriesAnswerFromIt() {
        Context app = RuntimeEnvironment.getApplication();
        List<CatItem> categories = sync();
        assertEquals(3, categories.size());
        assertEquals("New", categories.get(0).getName());
        assertNotNull(ThemeUtils.get().readResponse(app));
        ThemesDatabase.ThemesDao dao = ThemesDatabase.getInstance(app).themesDao();
        // The catalog holds 12 themes, 4 of them promoted, and every promoted theme carries the
        // PROMO tag.
        assertEquals(12, dao.getAllThemes().size());
        assertEquals(4, dao.getPromoThemes().size());
        for (ThemeEntity promo : dao.getPromoThemes()) assertTrue(promo.getTags().contains("PROMO"));

        ThemeEntity neon = stored("Neon City Theme");
        // Launching Neon City removes it from the notification candidates: 12 stored minus the
        // launched one leaves 11. The update runs asynchronously, hence the wait.
        ThemeUtils.updateThemeLaunch(app, neon);
        TestSupport.waitFor(() -> dao.getNotificationsThemes().size() == 11);

        AtomicReference<List<ThemeEntity>> related = new AtomicReference<>();
        ThemeUtils.get().getRelatedTheme(app, neon, (model, themes) -> related.set(themes));
        TestSupport.waitFor(() -> related.get() != null);
        // Related themes are all the other 11, ordered so the one sharing the most tags comes
        // first, with rating breaking ties.
        assertEquals(11, related.get().size());
        assertEquals("most shared tags, then rating", "Midnight Blue Theme", related.get().get(0).getName());
    }

    @Test
    public void storeListsCatalogAndInstalledThemes() {
        Activity store = Robolectric.buildActivity(ThemesActivity.class).setup().get();
        LinearLayout categories = store.findViewById(R.id.layout_categories);
        // Children alternate a title and its list, as indices 0 to 3 show. Eight children are
        // awaited before any check.
        TestSupport.waitFor(() -> categories.getChildCount() == 8);
        assertEquals("Featured", ((TextView) categories.getChildAt(0)).getText().toString());
        RecyclerView promoted = (RecyclerView) categories.getChildAt(1);
        // Time is advanced so the RecyclerView lays out and binds its rows; until then
        // getChildCount does not count the promoted cards.
        TestSupport.idleFor(100);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < promoted.getChildCount(); i++) {
            names.add(((TextView) promoted.getChildAt(i).findViewById(R.id.tv_theme_name)).getText().toString());
        }
        assertEquals(4, names.size());
        assertTrue(names.contains("Neon City Theme"));
        assertEquals("New", ((TextView) categories.getChildAt(2)).getText().toString());
        assertEquals(6, ((RecyclerView) categories.getChildAt(3)).getAdapter().getItemCount());
        RecyclerView mine = store.findViewById(R.id.recycler_mine);
        // The "mine" list fills separately from the catalog, so it is waited on by itself.
        TestSupport.waitFor(() -> mine.getAdapter().getItemCount() == 1);
    }

    @Test
    public void offlineStoreListsWhatIsStored() {
        sync();
        // With the network then cut, the store must build the same eight children from what the
        // earlier sync stored.
        RequestServiceImpl.time = 0;
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);
        shadowOf(cm).setDefaultNetworkActive(false);
        Activity store = Robolectric.buildActivity(ThemesActivity.class).setup().get();
        LinearLayout categories = store.findViewById(R.id.layout_categories);
        TestSupport.waitFor(() -> categories.getChildCount() == 8);
    }

    @Test
    public void searchFindsThemeByPartOfName() {
        sync();
        SearchThemeActivity search = Robolectric.buildActivity(SearchThemeActivity.class).setup().get();
        ((EditText) search.findViewById(R.id.edit_search)).setText("ocean");
        RecyclerView results = search.findViewById(R.id.recycler_search);
        TestSupport.waitFor(() -> results.getAdapter().getItemCount() == 1);
        ((EditText) search.findViewById(R.id.edit_search)).setText("zzz");
        TestSupport.waitFor(() -> results.getAdapter().getItemCount() == 0);
    }

    @Test
    public void premiumThemeUnlocksAfterReward() {
        // Consent must be granted for the rewarded-ad path to be taken.
        LauncherApplication.consentGranted = true;
        ThemesActivity store = Robolectric.buildActivity(ThemesActivity.class).setup().get();
        TestSupport.waitFor(() -> ((LinearLayout) store.findViewById(R.id.layout_categories)).getChildCount() == 8);
        ThemeEntity premium = stored("Ocean Breeze Theme");
        assertTrue(premium.isPremium());
        store.openThemeDetail(premium);
        Intent detailIntent = shadowOf(store).getNextStartedActivity();
        // A premium theme opens the detail screen in its locked "watch" mode.
        assertTrue(detailIntent.getBooleanExtra("watch", false));

        Activity detail = Robolectric.buildActivity(BaseThemeDetailActivity.class, detailIntent).setup().get();
        detail.findViewById(R.id.btn_detail_watch).performClick();
        assertTrue(detail.isFinishing());
        // Robolectric does not pass results between activities built separately, so the detail
        // screen's result is handed to the store by hand.
        shadowOf(store).receiveResult(detailIntent, Activity.RESULT_OK, shadowOf(detail).getResultIntent());
        // A completed reward stamps the last open time, sends the user to the theme's market page,
        // and hides the watch button for that theme.
        TestSupport.waitFor(() -> stored("Ocean Breeze Theme").getLastOpenTime() > 0);
        Intent storePage = shadowOf(store).getNextStartedActivity();
        assertEquals("market://details?id=" + premium.getPackageName(), storePage.getDataString());
        assertFalse(store.shouldShowWatchButton(stored("Ocean Breeze Theme")));

        store.openThemeDetail(stored("Ocean Breeze Theme"));
        Activity unlocked = Robolectric.buildActivity(BaseThemeDetailActivity.class, shadowOf(store).getNextStartedActivity()).setup().get();
        unlocked.findViewById(R.id.btn_detail_apply).performClick();
        // Once unlocked, applying from the detail screen counts exactly one launch.
        TestSupport.waitFor(() -> stored("Ocean Breeze Theme").getLaunchCount() == 1);
    }

    @Test
    public void rewardedAdThatFailedToShowIsNotShownAgain() {
        LauncherApplication.consentGranted = true;
        ThemesActivity store = Robolectric.buildActivity(ThemesActivity.class).setup().get();
        TestSupport.waitFor(() -> ((LinearLayout) store.findViewById(R.id.layout_categories)).getChildCount() == 8);
        store.openThemeDetail(stored("Ocean Breeze Theme"));
        Intent detailIntent = shadowOf(store).getNextStartedActivity();
        Activity detail = Robolectric.buildActivity(BaseThemeDetailActivity.class, detailIntent).setup().get();
        detail.findViewById(R.id.btn_detail_watch).performClick();
        Intent watch = shadowOf(detail).getResultIntent();

        // With showing forced to fail, the same result must not unlock the theme.
        RewardedAd.failToShow = true;
        shadowOf(store).receiveResult(detailIntent, Activity.RESULT_OK, watch);
        TestSupport.idleFor(100);
        // Before the theme is read, the looper is run for 100 ms and any earlier work on the IO
        // executor is drained, so a late unlock cannot slip past the check.
        ioDone();
        assertEquals(0, stored("Ocean Breeze Theme").getLastOpenTime());
        RewardedAd.failToShow = false;
        shadowOf(store).receiveResult(detailIntent, Activity.RESULT_OK, watch);
        TestSupport.waitFor(() -> stored("Ocean Breeze Theme").getLastOpenTime() > 0);
    }

    /**
     * Counts calls to IronSource.onResume. The instrumentedPackages setting lets Robolectric
     * shadow a class from that third-party package.
     */
    @Implements(IronSource.class)
    public static class IronSourceLifecycle {
        static int resumed;

        @Implementation
        protected static void onResume(Activity activity) {
            resumed++;
        }
    }

    @Test
    @Config(shadows = IronSourceLifecycle.class, instrumentedPackages = "com.ironsource.mediationsdk")
    public void storeResumesIronSourceOnEachReturn() {
        LauncherApplication.consentGranted = true;
        IronSourceLifecycle.resumed = 0;
        ActivityController<ThemesActivity> store = Robolectric.buildActivity(ThemesActivity.class).setup();
        // setup resumes once and pause().resume() resumes again, so two calls are expected.
        store.pause().resume();
        assertEquals(2, IronSourceLifecycle.resumed);
    }

    @Test
    public void offlineLookupScansInstalledThemesOffTheMainThread() {
        Context app = RuntimeEnvironment.getApplication();
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);
        shadowOf(cm).setDefaultNetworkActive(false);
        AtomicBoolean onMain = new AtomicBoolean();
        // Records whether the package manager is ever requested on the main looper's thread; the
        // lookup must scan installed packages elsewhere.
        Context watched = new ContextWrapper(app) {
            @Override
            public PackageManager getPackageManager() {
                if (Looper.myLooper() == Looper.getMainLooper()) onMain.set(true);
                return super.getPackageManager();
            }
        };
        AtomicReference<ThemeEntity> found = new AtomicReference<>();
        ThemeUtils.get().getThemeByPackage(watched, app.getPackageName(), found::set);
        // The callback is awaited while the main looper is pumped, so a result posted back to the
        // main thread is still delivered.
        TestSupport.waitFor(() -> found.get() != null);
        assertFalse(onMain.get());
    }

    /**
     * Queues a marker task on the IO executor and waits until it has run; the tests use this as
     * the point after which earlier queued IO work is expected to be done.
     */
    private static void ioDone() {
        AtomicBoolean done = new AtomicBoolean();
        AppExecutors.INSTANCE.executeOnIoThread(() -> done.set(true));
        TestSupport.waitFor(done::get);
    }

    @Test
    public void premiumStaysLockedAfterDetailFromStoreOrSearch() {
        LauncherApplication.consentGranted = true;
        ThemesActivity store = Robolectric.buildActivity(ThemesActivity.class).setup().get();
        TestSupport.waitFor(() -> ((LinearLayout) store.findViewById(R.id.layout_categories)).getChildCount() == 8);
        store.openThemeDetail(stored("Forest Walk Theme"));
        Intent detailIntent = shadowOf(store).getNextStartedActivity();
        ActivityController<BaseThemeDetailActivity> detail = Robolectric.buildActivity(BaseThemeDetailActivity.class, detailIntent).setup();
        // A locked premium theme hides the apply button.
        assertEquals(View.GONE, detail.get().findViewById(R.id.btn_detail_apply).getVisibility());
        detail.pause().stop().destroy();
        ioDone();
        // Closing the locked detail screen without watching must leave the theme unopened.
        assertEquals(0, stored("Forest Walk Theme").getLastOpenTime());

        store.findViewById(R.id.btn_search).performClick();
        Intent searchIntent = shadowOf(store).getNextStartedActivity();
        SearchThemeActivity search = Robolectric.buildActivity(SearchThemeActivity.class, searchIntent).setup().get();
        ((EditText) search.findViewById(R.id.edit_search)).setText("forest");
        RecyclerView results = search.findViewById(R.id.recycler_search);
        TestSupport.waitFor(() -> results.getChildCount() == 1);
        results.getChildAt(0).performClick();
        assertTrue(search.isFinishing());
        // Picking a search result finishes the search screen with a result, which the store turns
        // into a detail intent. That intent must be locked too.
        shadowOf(store).receiveResult(searchIntent, Activity.RESULT_OK, shadowOf(search).getResultIntent());
        Intent fromSearch = shadowOf(store).getNextStartedActivity();
        assertEquals(BaseThemeDetailActivity.class.getName(), fromSearch.getComponent().getClassName());
        assertTrue("locked from search too", fromSearch.getBooleanExtra("watch", false));
    }

    @Test
    public void dayOldStoreRecommendsThemeNotInstalled() {
        // The last dialog time is set two days back (2 × 86,400,000 ms), so on its next launch the
        // store counts as more than a day old.
        RuntimeEnvironment.getApplication().getSharedPreferences("_theme", 0).edit()
                .putLong("time_theme_dialog", System.currentTimeMillis() - 2 * 86400000L).apply();
        Robolectric.buildActivity(ThemesActivity.class).setup();
        TestSupport.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        String title = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString();
        java.util.Set<String> recommended = RuntimeEnvironment.getApplication().getSharedPreferences("_theme", 0)
                .getStringSet("packages_recommended", null);
        assertEquals(1, recommended.size());
        // The dialog title must end with the name of the single theme recorded as recommended.
        assertTrue(title.endsWith(ThemesDatabase.getInstance(RuntimeEnvironment.getApplication()).themesDao()
                .getThemeByPackage(recommended.iterator().next()).getName()));
    }

    @Test
    public void noAdsModeShowsNoWatchButton() {
        // With the pro flag set, even a premium theme shows no watch button.
        LauncherApplication.isProInstalled = true;
        ThemesActivity store = Robolectric.buildActivity(ThemesActivity.class).setup().get();
        TestSupport.waitFor(() -> ((LinearLayout) store.findViewById(R.id.layout_categories)).getChildCount() == 8);
        assertFalse(store.shouldShowWatchButton(stored("Ocean Breeze Theme")));
    }
}
