/*
 * Keeps one SQLite table of catalog themes, one row per package name. The json column holds
 * ThemeEntity.toJSonString, and the other columns copy the values the queries filter and sort on.
 * getInstance hands out a single helper built on the application context. Its ThemesDao rebuilds
 * entities by parsing the json column through ThemeEntity.fromJSonString. insertThemes merges a
 * fresh catalog with what the device recorded, while updateTheme rewrites one existing row; a
 * schema version change drops the table and rebuilds it empty.
 */
package com.welrovan.smart.android.theme.api.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import org.json.JSONException;

import java.util.ArrayList;
import java.util.List;

/**
 * The catalog's themes, one row a package: the theme as JSON beside the columns the queries use.
 */
public class ThemesDatabase extends SQLiteOpenHelper {
    /**
     * Shared by all callers and created lazily under the class lock in getInstance.
     */
    private static ThemesDatabase instance;
    /**
     * As an inner class instance, the DAO reaches this helper's getReadableDatabase and
     * getWritableDatabase.
     */
    private final ThemesDao dao = new ThemesDao();

    private ThemesDatabase(Context context) {
        super(context, "themes.db", null, 1);
    }

    public static synchronized ThemesDatabase getInstance(Context context) {
        // Keeping the application context stops the helper from holding on to an activity passed
        // in by the first caller.
        if (instance == null) instance = new ThemesDatabase(context.getApplicationContext());
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // packageName is the primary key, which lets insertWithOnConflict replace a theme's row;
        // promo is stored as 0 or 1.
        db.execSQL("CREATE TABLE themes (packageName TEXT PRIMARY KEY, json TEXT NOT NULL, "
                + "promo INTEGER NOT NULL, time INTEGER NOT NULL, launchCount INTEGER NOT NULL, lastOpenTime INTEGER NOT NULL)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Any version change discards every stored theme, including launch counts and last open
        // times.
        db.execSQL("DROP TABLE IF EXISTS themes");
        onCreate(db);
    }

    public ThemesDao themesDao() {
        return dao;
    }

    public class ThemesDao {
        public ThemeEntity getThemeByPackage(String packageName) {
            // The primary key allows at most one row. If that row's json fails to parse, query
            // skips it and the answer is null.
            List<ThemeEntity> themes = query("packageName = ?", new String[]{packageName}, null);
            return themes.isEmpty() ? null : themes.get(0);
        }

        public List<ThemeEntity> getAllThemes() {
            return query(null, null, "time DESC");
        }

        public List<ThemeEntity> getPromoThemes() {
            // promo is 1 only for themes whose tags contain PROMO, as values sets it.
            return query("promo = 1", null, "time DESC");
        }

        /**
         * Themes never opened from the store, newest first: the ones worth recommending.
         */
        public List<ThemeEntity> getNotificationsThemes() {
            // Reads the launchCount column, which insertThemes carries over from the old row and
            // updateTheme rewrites.
            return query("launchCount = 0", null, "time DESC");
        }

        public void updateTheme(ThemeEntity theme) {
            // Only rewrites a row that already exists, so a theme never inserted is not added. The
            // json column is rewritten too, keeping the launch count and last open time the same
            // in both places.
            getWritableDatabase().update("themes", values(theme), "packageName = ?", new String[]{theme.getPackageName()});
        }

        /**
         * Stores the catalog's themes, keeping what this device recorded of each (launches, last
         * open). Returns how many were not stored before.
         */
        public int insertThemes(List<ThemeEntity> themes) {
            SQLiteDatabase db = getWritableDatabase();
            int added = 0;
            // The whole list goes in one transaction. endTransaction in finally rolls back unless
            // setTransactionSuccessful was reached, so a failure part way through leaves the table
            // as it was.
            db.beginTransaction();
            try {
                for (ThemeEntity theme : themes) {
                    // Runs on the same database inside the open transaction, so a package repeated
                    // in the list finds its earlier insert and is counted as added once.
                    ThemeEntity old = getThemeByPackage(theme.getPackageName());
                    if (old != null) {
                        // The catalog entity carries no device history, so the stored counts are
                        // copied onto it before the row is replaced; the passed-in entities change
                        // in place.
                        theme.setLaunchCount(old.getLaunchCount());
                        theme.setLastOpenTime(old.getLastOpenTime());
                    } else {
                        // Counts only packages with no row yet. For example, stored {a, b} and
                        // incoming {b, c} gives 1.
                        added++;
                    }
                    // CONFLICT_REPLACE deletes the existing row with the same packageName and
                    // inserts the new one.
                    db.insertWithOnConflict("themes", null, values(theme), SQLiteDatabase.CONFLICT_REPLACE);
                }
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
            return added;
        }

        private ContentValues values(ThemeEntity theme) {
            ContentValues values = new ContentValues();
            values.put("packageName", theme.getPackageName());
            values.put("json", theme.toJSonString());
            // Derived from the tags so getPromoThemes can filter in SQL; the match is exact and
            // case-sensitive.
            values.put("promo", theme.getTags().contains("PROMO") ? 1 : 0);
            values.put("time", theme.getTime());
            values.put("launchCount", theme.getLaunchCount());
            values.put("lastOpenTime", theme.getLastOpenTime());
            return values;
        }

        private List<ThemeEntity> query(String selection, String[] args, String orderBy) {
            List<ThemeEntity> themes = new ArrayList<>();
            // Only json is read back, so the other columns serve just selection and ordering.
            try (Cursor c = getReadableDatabase().query("themes", new String[]{"json"}, selection, args, null, null, orderBy)) {
                while (c.moveToNext()) {
                    try {
                        // A row whose JSON cannot be parsed is skipped, so the list can be shorter
                        // than the row count.
                        themes.add(ThemeEntity.fromJSonString(c.getString(0)));
                    } catch (JSONException ignored) {
                    }
                }
            }
            return themes;
        }
    }
}
