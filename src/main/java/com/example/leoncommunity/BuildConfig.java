package com.example.leoncommunity;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.example.leoncommunity";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "0.10.0";
  public static final int VERSION_CODE = 1000;

  public static final String API_BASE = "https://app-backend.example/api";
public static final String SIGNAL_BASE = "https://app-backend.example/community";
}
