package com.jalnovan.android;

/**
 * Automatically generated file. Do not modify!
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.jalnovan.android";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "1.8.0.0";
  public static final int VERSION_CODE = 28;
}
