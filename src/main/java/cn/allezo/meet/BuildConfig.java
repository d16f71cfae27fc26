package cn.allezo.meet;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.hizen.ddvr";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "DDVR";
  public static final int VERSION_CODE = 15;
  public static final String VERSION_NAME = "2.0.7";
}
