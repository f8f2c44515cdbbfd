/**
 * Automatically generated file. DO NOT MODIFY
 */
package store.zapl.session;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String LIBRARY_PACKAGE_NAME = "store.zapl.session";
  public static final String BUILD_TYPE = "debug";
}
