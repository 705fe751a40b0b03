package com.welrovan.smart.android;

import android.content.ComponentName;
import android.content.Intent;

/**
 * One icon on the home screen: its label and the intent it starts.
 */
public class ShortcutInfo {
    public final CharSequence title;
    public final Intent intent;
    public final ComponentName componentName;

    public ShortcutInfo(CharSequence title, ComponentName componentName) {
        this.title = title;
        this.componentName = componentName;
        this.intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setComponent(componentName)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
    }
}
