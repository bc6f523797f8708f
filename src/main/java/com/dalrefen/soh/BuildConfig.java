package com.dalrefen.soh;

public final class BuildConfig {
    public static final String APPLICATION_ID = "com.linkzenic.soh";
    public static final String BUILD_TYPE = "release";
    public static final boolean DEBUG = false;
    public static final String VERSION_NAME = "9.3.1-android.4";
    public static final int VERSION_CODE = 21;
}
