// Stand-in for the LocalizationActivity library (not served): plain AppCompat bases, no locale switching.
package com.akexorcist.localizationactivity.ui;

import android.app.Application;
import android.content.Context;

import java.util.Locale;

public abstract class LocalizationApplication extends Application {
    public abstract Locale getDefaultLanguage(Context context);
}
