package tv.newtv.ottsdk;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String LIBRARY_PACKAGE_NAME = "tv.newtv.ottsdk";
  /**
   * @deprecated 请改用 {@link #LIBRARY_PACKAGE_NAME}
   */
  @Deprecated
  public static final String APPLICATION_ID = "tv.newtv.ottsdk";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "appCommon";
  public static final int VERSION_CODE = 1;
  public static final String VERSION_NAME = "v1.4.0";
  public static final String FLAVOR_loginType = "app";
  public static final String FLAVOR_versionType = "common";
}
