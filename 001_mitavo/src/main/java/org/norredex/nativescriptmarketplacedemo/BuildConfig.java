package org.norredex.nativescriptmarketplacedemo;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "org.norredex.nativescriptmarketplacedemo";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "nativescript-frescoNativescript-telerik-analyticsNativescript-telerik-ui";
  public static final int VERSION_CODE = 10;
  public static final String VERSION_NAME = "1.6.2";
  // Fields from product flavor: nativescript-fresco
  public static final String FLAVOR_nativescriptfresco = "nativescript-fresco";
  // Fields from product flavor: nativescript-telerik-analytics
  public static final String FLAVOR_nativescripttelerikanalytics = "nativescript-telerik-analytics";
  // Fields from product flavor: nativescript-telerik-ui
  public static final String FLAVOR_nativescripttelerikui = "nativescript-telerik-ui";
}
