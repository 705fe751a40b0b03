/*
 * Robolectric tests of two theme rules. One is the order LocalThemeManager.sortLocalThemes gives
 * local themes. The other is which theme ThemeUtils.getThemeForNotification picks from the themes
 * database, given a list of packages to pass over. Themes are built from JSON by the theme helper.
 */
package com.welrovan.smart.android.theme.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.PackageInfo;

import com.welrovan.smart.android.theme.api.db.ThemeEntity;
import com.welrovan.smart.android.theme.api.db.ThemesDatabase;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ThemeRulesTest {

    private static ThemeEntity theme(String packageName, long time) throws Exception {
        return ThemeEntity.fromJson(new JSONObject().put("packageName", packageName).put("name", packageName).put("time", time), 1, "");
    }

    private static List<String> order(List<ThemeEntity> themes) {
        List<String> names = new ArrayList<>();
        for (ThemeEntity t : themes) names.add(t.getPackageName());
        return names;
    }

    @Test
    public void localThemesSortLauncherFirstAppliedLastOlderFirst() throws Exception {
        List<ThemeEntity> themes = new ArrayList<>(Arrays.asList(
                theme("t.applied", 1), theme("t.newer", 300), theme(ThemeUtils.LAUNCHER_PACKAGE_, 500), theme("t.older", 200),
                theme("t.b", 100), theme("t.a", 100)));
        Collections.sort(themes, LocalThemeManager.sortLocalThemes("t.applied", "com.other.own"));
        // The launcher package comes first despite its time of 500, the applied theme comes last,
        // and the rest sort by rising time. Collections.sort is stable, so t.b and t.a, both at
        // 100, keep their input order.
        assertEquals(Arrays.asList(ThemeUtils.LAUNCHER_PACKAGE_, "t.b", "t.a", "t.older", "t.newer", "t.applied"), order(themes));

        // When the second argument names a listed package, that package sorts after the applied
        // one.
        Collections.sort(themes, LocalThemeManager.sortLocalThemes("t.applied", "t.older"));
        assertEquals("own package after the rest", "t.older", themes.get(themes.size() - 1).getPackageName());
    }

    @Test
    public void notificationThemePrefersNotInstalledNotRecommended() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        ThemesDatabase.getInstance(app).themesDao().insertThemes(Arrays.asList(theme("t.installed", 3), theme("t.shown", 2), theme("t.new", 1)));
        PackageInfo installed = new PackageInfo();
        installed.packageName = "t.installed";
        shadowOf(app.getPackageManager()).installPackage(installed);

        // The call is made five times to check that it gives the same pick each time. t.installed
        // is installed and t.shown is in the list, which leaves t.new.
        for (int i = 0; i < 5; i++) {
            assertEquals("t.new", ThemeUtils.get().getThemeForNotification(app, Collections.singletonList("t.shown")).getPackageName());
        }
        // With every not-installed theme in the list, some theme still comes back.
        ThemeEntity fallback = ThemeUtils.get().getThemeForNotification(app, Arrays.asList("t.shown", "t.new"));
        assertEquals("falls back to some theme when none qualifies", true, fallback != null);

        // Emptying the themes table leaves nothing to pick, so the result is null.
        ThemesDatabase.getInstance(app).getWritableDatabase().delete("themes", null, null);
        assertNull(ThemeUtils.get().getThemeForNotification(app, new ArrayList<>()));
    }
}
