package pl.solrora.ysh2;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "pl.solrora.ysh2";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "layout_lite";
  public static final int VERSION_CODE = 453;
  public static final String VERSION_NAME = "1.8.8";
}
