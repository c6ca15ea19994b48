package com.evlazo.android;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "net.airlinktt.mobile.internettv";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "flavourAirLink";
  public static final int VERSION_CODE = 1665;
  public static final String VERSION_NAME = "3.12.1";
  public static final boolean RELEASE_BUILD = true;
  public static final String BUILD_TIME = "2018-03-20T21:05Z";
  public static final String GIT_HASH = "b5daec0ebe630b73769bebf6a09054a2f6641fc8";
}
