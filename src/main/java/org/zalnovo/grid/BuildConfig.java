package org.zalnovo.grid;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "org.zalnovo.grid";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 102;
  public static final String VERSION_NAME = "0.1.2";
  public static final String GRID_REVISION = "2f8c62d836ef";
}
