/*
 * Records a country code for crash reports and trims the report folder. checkCountry prefers the
 * mobile network's country and falls back to the default locale, then stores it in upper case in
 * the "crash" preferences that getCountry reads. onStart deletes all but the newest reports.
 */
package com.welrovan.smart.android.backup;

import android.content.Context;
import android.telephony.TelephonyManager;

import java.io.File;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Locale;

/**
 * Crash-report bookkeeping: the country a report is tagged with, and the report folder, of which
 * only the newest MAX_REPORTS files are kept.
 */
public class Crash {
    static final int MAX_REPORTS = 10;

    public static void checkCountry(Context context) {
        String country = "";
        try {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            if (tm != null) country = tm.getNetworkCountryIso();
        } catch (Exception ignored) {
        }
        // A null or empty network country falls back to the locale, e.g. a default locale of en_GB
        // stores "GB".
        if (country == null || country.isEmpty()) country = Locale.getDefault().getCountry();
        context.getSharedPreferences("crash", Context.MODE_PRIVATE).edit()
                .putString("country", country.toUpperCase(Locale.ROOT)).apply();
    }

    public static String getCountry(Context context) {
        return context.getSharedPreferences("crash", Context.MODE_PRIVATE).getString("country", "");
    }

    public static void onStart(Context context, File dir) {
        File[] reports = dir.listFiles();
        // A missing or unreadable folder gives null and is left alone, and ten or fewer files need
        // no trimming.
        if (reports == null || reports.length <= MAX_REPORTS) return;
        // Sorted newest first, so with 13 reports the files at indices 10 to 12, the three oldest,
        // are deleted.
        Arrays.sort(reports, Comparator.comparingLong(File::lastModified).reversed());
        for (int i = MAX_REPORTS; i < reports.length; i++) reports[i].delete();
    }
}
