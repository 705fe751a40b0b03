// Stand-in for the LocalizationActivity library (not served): plain AppCompat bases, no locale switching.
package com.akexorcist.localizationactivity.ui;

public class LocalizationFragmentActivity extends LocalizationActivity {
}
