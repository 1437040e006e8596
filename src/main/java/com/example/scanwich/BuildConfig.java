package com.example.scanwich;

/**
 * Build-time constants for the application.
 */
public final class BuildConfig {

    public static final String APPLICATION_ID = "com.example.scanwich";
    public static final String BUILD_TYPE = "release";
    public static final boolean DEBUG = false;
    public static final String N8N_API_KEY = "YOUR_N8N_API_KEY";
    public static final String RELEASE_KEY_PASSWORD     = "YOUR_RELEASE_KEY_PASSWORD";
    public static final String RELEASE_STORE_PASSWORD   = "YOUR_RELEASE_STORE_PASSWORD";
    public static final int VERSION_CODE = 1;
    public static final String VERSION_NAME = "1.0";
}
