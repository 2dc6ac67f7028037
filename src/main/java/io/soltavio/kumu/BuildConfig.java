package io.soltavio.kumu;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "io.soltavio.kumu";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 2000;
  public static final String VERSION_NAME = "0.2.0";
}
