package com.miritix.ecommerce;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.miritix.gardencell";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 10014;
  public static final String VERSION_NAME = "1.3.4";
}
