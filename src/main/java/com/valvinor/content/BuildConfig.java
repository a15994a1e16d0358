package com.valvinor.content;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String LIBRARY_PACKAGE_NAME = "com.valvinor.content";
  public static final String BUILD_TYPE = "debug";
}
