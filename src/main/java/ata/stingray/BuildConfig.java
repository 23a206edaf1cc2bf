package ata.stingray;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String PACKAGE_NAME = "ata.stingray";
  public static final int VERSION_CODE = 23;
  public static final boolean DEBUG_MODE = false;
  public static final boolean DEBUG_IAB = false;
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "production";
}
