package com.fenrarex.manaport_android;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
    public static final boolean DEBUG = Boolean.parseBoolean("false");
    public static final String APPLICATION_ID = "com.fenrarex.manaport_android";
    public static final String BUILD_TYPE = "release";
    public static final String VERSION_NAME = "2.4-dev";
    public static final int VERSION_CODE = 4;
    public static final String FLAVOR = "dev";
    public static final String backend_base_url = "http://mobile-backend.example";
    public static final String buildNumber = "325";
    public static final String variant = "OPA-IC + OPA-B + OPA-CO + OPA-A + OPA-GC + Demo";
}
