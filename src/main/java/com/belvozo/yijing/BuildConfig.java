package com.belvozo.yijing;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.belvozo.yijing";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "oppo";
  public static final int VERSION_CODE = 75;
  public static final String VERSION_NAME = "4.2.15";
  public static final String APP_CODE = "10003";
  public static final String PACKAGE_CHANNEL_CODE = "oppo";
  public static final String AI_API_BASE_URL = System.getProperty("yijing.api.base", "https://api.example/");
}
