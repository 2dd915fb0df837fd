package com.cisco.secureclient.zta;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.cisco.secureclient.zta";
  public static final String BUILD_TYPE = "upload";
  public static final int VERSION_CODE = 463;
  public static final String VERSION_NAME = "5.1.9.1302";
}
