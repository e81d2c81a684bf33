package com.talmefen.ott.v2017.mkilautv;

public final class BuildConfig {
    public static final String APPLICATION_ID = "com.talmefen.ott.v2017.mkilautv";
    public static final String BUILD_TYPE = "release";
    public static final boolean DEBUG = false;
    public static final int VERSION_CODE = 2307091;
    public static final String VERSION_NAME = "5.6.5";
}
