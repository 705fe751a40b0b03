// Stand-in for the gallery3d common Utils (not served): only closeSilently.
package com.android.gallery3d.common;

import java.io.Closeable;

public class Utils {
    public static void closeSilently(Closeable c) {
        if (c == null) return;
        try {
            c.close();
        } catch (Exception ignored) {
        }
    }
}
