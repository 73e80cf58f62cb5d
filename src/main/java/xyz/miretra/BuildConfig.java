package xyz.miretra;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final Boolean AdjustTopBarHeight = false;
  public static final String APPLICATION_ID = "xyz.miretra.ig";
  public static final Boolean AllowAutoRotate = false;
  public static final String BUILD_TYPE = "ig";
  public static final String ONESIGNAL_APPID = "YOUR_ONESIGNAL_APP_ID";
  public static final String MENU_LAYOUT = "BOTTOM";
  public static final Boolean __DEV__ = false;
  public static final String VERSION_NAME = "2.0.1";
  public static final String SERVER_URL = "https://portal.example";
  public static final int VERSION_CODE = 21;
  public static final String MENU_SERVER_URL = "https://service.example/inapp/bottommenu";
  public static final String RESULT_SERVER_URL = "https://service.example/inapp/results";
  public static final Boolean HideStatusBar = false;
}
