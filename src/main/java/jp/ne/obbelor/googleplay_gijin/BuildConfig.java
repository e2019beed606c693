package jp.ne.obbelor.googleplay_gijin;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "jp.ne.obbelor.googleplay_gijin";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "2.10.22";
  public static final int VERSION_CODE = 39;
}
