package com.welsavik.bizphone;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.welsavik.bizphone";
    public static final String BUILD_TYPE = "release";
    public static final int VERSION_CODE = 129;
    public static final String VERSION_NAME = "2.1.9";
}
