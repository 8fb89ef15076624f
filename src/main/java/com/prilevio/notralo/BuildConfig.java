package com.prilevio.notralo;

/**
 * Application-wide build constants.
 */
public final class BuildConfig {
    public static final String APPLICATION_ID = "com.prilevio.notralo";
    public static final String API_BASE_URL = "https://api.app.example/api/v1/";
    public static final String API_VERSION = "1.0";
    public static final boolean DEBUG = Boolean.parseBoolean("true");
    public static final String BUILD_TYPE = "debug";
    public static final int VERSION_CODE = 55;
    public static final String VERSION_NAME = "12.1.6-support-master-fix";
}
