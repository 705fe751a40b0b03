package com.welrovan.smart.android;

/**
 * Build constants: the InMobi placement ids (placeholders, as the other ad unit ids).
 */
public final class BuildConfig {
    public static final String APPLICATION_ID = "com.welrovan.smart.android";
    public static final long PLACEMENT_ID_SETTING = 0L;
    public static final long PLACEMENT_ID_BANNER = 0L;
}
