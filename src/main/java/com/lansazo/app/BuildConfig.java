package com.lansazo.app;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.lansazo.app";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "talkies";
  public static final int VERSION_CODE = 11;
  public static final String VERSION_NAME = "1.4.6";

  public static final String MANIFEST_URL = "https://updates.example/apps/talkies/latest.json";
  public static final String APP_NAME = "Talkies";
  public static final String APP_VERSION = "1.4.6";
}
