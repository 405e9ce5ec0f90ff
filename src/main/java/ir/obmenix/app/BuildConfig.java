package ir.obmenix.app;

public final class BuildConfig {
  public static final String APPLICATION_ID = "ir.obmenix.app";
  public static final String BAZAAR_PACKAGE_NAME = "com.farsitel.bazaar";
  public static final String BAZAAR_RSA_PUBLIC_KEY = "YOUR_BAZAAR_RSA_PUBLIC_KEY";
  public static final String BUILD_TYPE = "release";
  public static final boolean DEBUG = false;
  public static final String DISTRIBUTION_CHANNEL = "direct_android";
  public static final String FLAVOR = "direct";
  public static final int VERSION_CODE = 4;
  public static final String VERSION_NAME = "1.0.3";
}
