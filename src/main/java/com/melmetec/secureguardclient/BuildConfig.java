package com.melmetec.secureguardclient;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.melmetec.secureguardclient";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "secureguard";
  public static final int VERSION_CODE = 61;
  public static final String VERSION_NAME = "1.7.0.20220401";
}
