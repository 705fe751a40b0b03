package com.welrovan.smart.android.config;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.Context;

import com.welrovan.smart.android.Launcher;

public class HomeUtils {
    /**
     * True when this app is the HOME activity the system resolves to by default.
     */
    public static boolean isDefaultSet(Context context) {
        Intent home = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME);
        ResolveInfo info = context.getPackageManager().resolveActivity(home, PackageManager.MATCH_DEFAULT_ONLY);
        return info != null && info.activityInfo != null && context.getPackageName().equals(info.activityInfo.packageName);
    }

    /**
     * Clears the preferred HOME app: enabling and disabling a second HOME component makes the
     * system forget the choice, so the next Home press asks again.
     */
    public static void cleanHome(Launcher launcher) {
        PackageManager pm = launcher.getPackageManager();
        ComponentName fake = new ComponentName(launcher, launcher.getPackageName() + ".FakeHome");
        pm.setComponentEnabledSetting(fake, PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
        pm.setComponentEnabledSetting(fake, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
    }
}
