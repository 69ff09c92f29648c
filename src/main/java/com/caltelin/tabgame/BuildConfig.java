package com.caltelin.tabgame;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean(null);
  public static final String APPLICATION_ID = "com.caltelin.tabtour";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "tabtour";
  public static final int VERSION_CODE = 2638;
  public static final String VERSION_NAME = "2.6.38";
}
