package com.velvivan.merchant;

/**
 * Auto-generated file. Do not modify!
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String APPLICATION_ID = "com.velvivan.merchant";
  public static final String BUILD_TYPE = "debug";
  public static final boolean VELVIVAN_JPUSH_AVAILABLE = false;
  public static final int VERSION_CODE = 1;
  public static final String VERSION_NAME = "0.1.0";
}
