package com.welrovan.smart.android.settings;

import android.content.Context;
import android.graphics.Color;

import com.welrovan.smart.android.diy.ThemePack;

/**
 * The colours of the applied theme that the home screen draws its labels with.
 */
public class ThemeSettings {
    private static int labelColor = Color.WHITE;

    public static void init(Context context, ThemePack pack) {
        labelColor = pack == null ? Color.WHITE : pack.getColor("label", Color.WHITE);
    }

    public static int getLabelColor() {
        return labelColor;
    }
}
