/*
 * Lays out home-screen icons in a four-column grid and rebuilds every child on each bind. Launcher
 * calls bind and then bindBadges. bind remembers the Themes and Settings views so bindBadges can
 * give them their own badge rules, while every other child gets its package's count from the
 * model.
 */
package com.welrovan.smart.android;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.GridLayout;

import java.util.List;

/**
 * The grid of home-screen icons: the Themes and Settings icons, then the apps.
 */
public class Workspace extends GridLayout {
    private BubbleTextView themeView;
    private BubbleTextView settingsView;

    public Workspace(Context context) {
        this(context, null);
    }

    public Workspace(Context context, AttributeSet attrs) {
        super(context, attrs);
        setColumnCount(4);
    }

    public void bind(ShortcutInfo themes, ShortcutInfo settings, List<ShortcutInfo> apps, IconCache cache, OnClickListener listener) {
        // Removing every child first means themeView and settingsView are the first two children
        // after each bind.
        removeAllViews();
        themeView = addIcon(themes, cache, listener);
        settingsView = addIcon(settings, cache, listener);
        for (ShortcutInfo app : apps) addIcon(app, cache, listener);
    }

    private BubbleTextView addIcon(ShortcutInfo info, IconCache cache, OnClickListener listener) {
        BubbleTextView view = new BubbleTextView(getContext());
        view.applyFromShortcutInfo(info, cache);
        view.setOnClickListener(listener);
        // Weight 1 on both axes with width 0 splits each row evenly among the four columns, so
        // every icon gets the same width whatever its label.
        LayoutParams params = new LayoutParams(spec(UNDEFINED, 1f), spec(UNDEFINED, 1f));
        params.width = 0;
        addView(view, params);
        return view;
    }

    public View getThemeView() {
        return themeView;
    }

    /**
     * Each app icon shows its package's notification count; Settings shows a dot for its badge,
     * Themes its unread count.
     */
    public void bindBadges(LauncherModel model) {
        for (int i = 0; i < getChildCount(); i++) {
            BubbleTextView view = (BubbleTextView) getChildAt(i);
            if (view == themeView) {
                view.setBadgeCount(model.getThemesBadge());
            } else if (view == settingsView) {
                view.setBadgeCount(model.hasSettingBadge() ? -1 : 0);
            } else {
                // App views are found through their ShortcutInfo tag, and every activity of one
                // package shows the same count.
                view.setBadgeCount(model.getCount(((ShortcutInfo) view.getTag()).componentName.getPackageName()));
            }
        }
    }
}
