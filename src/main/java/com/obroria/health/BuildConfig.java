package com.obroria.health;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.obroria.health";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "well";
  public static final int VERSION_CODE = 227;
  public static final String VERSION_NAME = "2.2.7";
  // Fields from build type: release
  public static final boolean LOG_DEBUG = false;
}
