package com.torsato.remote;

public final class BuildConfig {
    public static final boolean DEBUG = Boolean.parseBoolean("true");
    public static final String APPLICATION_ID = "com.torsato.remote";
    public static final String BUILD_TYPE = "debug";
    public static final int VERSION_CODE = 11;
    public static final String VERSION_NAME = "4.0.0";
    public static final String CLOUD_API_URL = "https://api.remote-cloud.example";
    public static final String CLOUD_API_URL_DEV = "https://api.remote-cloud.example";
    public static final Boolean USE_DEV_CLOUD = false;
}
