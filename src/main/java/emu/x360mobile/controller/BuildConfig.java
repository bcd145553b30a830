package emu.x360mobile.controller;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "emu.x360mobile.controller";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "0.1.0";
  public static final int VERSION_CODE = 11002;
  public static final String UPDATE_FEED_URL = "https://raw.githubusercontent.com/example-user/example-repo/main/controller-update-manifest.json";
}
