package online.sybevo.diski;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public final static boolean DEBUG = false;
  public final static String APPLICATION_ID = "online.sybevo.diski";
  public final static String BUILD_TYPE = "release";
  public final static String VERSION_NAME = "2.21";
  public final static int VERSION_CODE = 35;
}
