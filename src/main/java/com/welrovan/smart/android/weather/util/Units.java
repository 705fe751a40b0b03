/*
 * The two unit systems UnitsUtils chooses between, based on the stored preference.
 */
package com.welrovan.smart.android.weather.util;

public enum Units {
    METRIC, IMPERIAL
}
