/*
 * Reports whether a package is installed: asking the package manager for its info either succeeds
 * or throws.
 */
package com.welrovan.smart.android.diy;

import android.content.pm.PackageManager;

public class Tool {
    public static boolean isPackageInstalled(String packageName, PackageManager pm) {
        try {
            pm.getPackageInfo(packageName, 0);
            return true;
        } catch (Exception e) {
            return false;
        }
    }
}
