package com.garrara.wallet.android;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.garrara.wallet.android";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "website";
  public static final int VERSION_CODE = 26;
  public static final String VERSION_NAME = "0.2.23";
  public static final String UPDATE_MANIFEST_URL = "https://wallet-downloads.example/downloads/android/latest.json";
  public static final boolean ENABLE_SIDELOAD_UPDATES = true;
  public static final String DISTRIBUTION_CHANNEL = "website";
}
