package be.obravia.kpng.visualvoicemail;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "be.basecompany.vvm.rtl";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "rtl";
  public static final int VERSION_CODE = 1510;
  public static final String VERSION_NAME = "1.5.7";
}
