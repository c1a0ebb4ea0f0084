package com.albetor.somtodo;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.albetor.somtodo";
    public static final String BUILD_TYPE = "release";
    public static final int VERSION_CODE = 2026012818;
    public static final String VERSION_NAME = "2.7.6";
}
