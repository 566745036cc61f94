package com.MineLia.screen;

public final class BuildConfig {
    public static final String APPLICATION_ID = "com.MineLia.screen";
    public static final String BUILD_TYPE = "release";
    public static final boolean DEBUG = false;
    public static final int VERSION_CODE = 2;
    public static final String VERSION_NAME = "1.2";
}
