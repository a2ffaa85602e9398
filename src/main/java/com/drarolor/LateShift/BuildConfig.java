package com.drarolor.LateShift;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.drarolor.LateShift";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 873;
  public static final String VERSION_NAME = "2.0.6";
  public static final int AppStoreHandler = 1;
}
