package com.bratelix.graphicalanalysis;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.bratelix.graphicalanalysis";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 2509;
  public static final String VERSION_NAME = "5.7.1";
}
