/*
 * An empty activity that takes all its behavior from LocalizationActivity.
 */
package com.welrovan.smart.android.contest;

import com.akexorcist.localizationactivity.ui.LocalizationActivity;

public class LuckySpinActivity extends LocalizationActivity {

}
