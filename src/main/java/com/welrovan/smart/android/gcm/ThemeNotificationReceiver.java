package com.welrovan.smart.android.gcm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.welrovan.smart.android.wizard.WelcomeWizard;

/**
 * Told when a theme recommendation is dismissed (extra "onReset"): the reminder clock restarts.
 */
public class ThemeNotificationReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent.getBooleanExtra("onReset", false)) {
            WelcomeWizard.checkNewTheme(context);
        }
    }
}
