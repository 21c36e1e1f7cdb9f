package com.zentetor.monarch;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.zentetor.halo";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "";
  public static final int VERSION_CODE = 1026;
  public static final String VERSION_NAME = "1.0.26";
  // Fields from build type: release
  public static final Boolean Simulate = false;
  public static final Boolean AutoUpdate = false;
  public static final Boolean ChinaIsByzantine = false;
  public static final Boolean PermissionsRequiredToRun = false;
  public static final String PandaPepperAppID = "YOUR-APP-ID";
  public static final String ToolsPackage = "com.zentetor.viewer";
}
