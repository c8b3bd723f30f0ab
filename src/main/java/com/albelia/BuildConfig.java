package com.albelia;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.Drarora";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "drarora";
  public static final int VERSION_CODE = 3011;
  public static final String VERSION_NAME = "3.011";
}
