package com.welrovan.smart.android;

import androidx.work.impl.WorkManagerImpl;

import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin;

import java.lang.reflect.Field;

/**
 * WorkManager's singleton outlives a test; this drops it before the next one starts.
 */
public class WorkManagerReset implements TestEnvironmentLifecyclePlugin {
    @Override
    public void onSetupApplicationState() {
        try {
            WorkManagerImpl instance = WorkManagerImpl.getInstance();
            if (instance != null) instance.getWorkDatabase().close();
        } catch (Throwable ignored) {
        }
        for (String name : new String[]{"sDelegatedInstance", "sDefaultInstance"}) {
            try {
                Field field = WorkManagerImpl.class.getDeclaredField(name);
                field.setAccessible(true);
                field.set(null, null);
            } catch (Throwable ignored) {
            }
        }
    }
}
