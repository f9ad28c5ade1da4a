package com.garvevan.services;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.garvevan.services";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "direct";
  public static final int VERSION_CODE = 206;
  public static final String VERSION_NAME = "8.76.59";
  public static final String S7SH_API_BASE_URL = "https://api.service-hub.example/api/v1/";
  public static final boolean S7SH_GOOGLE_PLAY = false;
}
