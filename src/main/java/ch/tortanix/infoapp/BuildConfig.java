package ch.tortanix.infoapp;

public final class BuildConfig {
  public final static boolean DEBUG = false;
  public final static String APPLICATION_ID = "ch.tortanix.infoapp";
  public final static String BUILD_TYPE = "release";
  public final static int VERSION_CODE = 5;
  public final static String VERSION_NAME = "2.0";
}
