/*
 * A started service that keeps a receiver for ACTION_SCREEN_OFF registered while it lives. On each
 * screen-off it shows the ScreenLock if LockSetting.canLock allows. START_STICKY asks the system
 * to recreate the service after it is killed. Recreation registers the receiver again in onCreate,
 * and onDestroy unregisters it.
 */
package com.welrovan.smart.android.screenlock;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;

import com.welrovan.smart.android.screenlock.locker.ScreenLock;
import com.welrovan.smart.android.settings.LockSetting;
import com.welrovan.smart.android.theme.utils.ThemeUtils;

/**
 * Brings up the lock screen each time the screen turns off, while the lock screen may show.
 */
public class ScreenRecieverService extends Service {
    private final BroadcastReceiver screenOff = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The setting and the draw permission are checked at each screen-off, so turning the
            // lock off takes effect without stopping the service.
            if (Intent.ACTION_SCREEN_OFF.equals(intent.getAction()) && LockSetting.canLock(context)) {
                ScreenLock.get(context).show();
            }
        }
    };

    public static void startService(Context context) {
        context.startService(new Intent(context, ScreenRecieverService.class));
    }

    @Override
    public void onCreate() {
        super.onCreate();
        ThemeUtils.register(screenOff, new IntentFilter(Intent.ACTION_SCREEN_OFF), this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        unregisterReceiver(screenOff);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
