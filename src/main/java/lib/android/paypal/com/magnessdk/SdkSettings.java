/*
 * Process-wide singleton whose two volatile fields are written by e and read by collectors on
 * other threads, so each read sees the latest write; both stay null until set.
 */
package lib.android.paypal.com.magnessdk;

import lib.android.paypal.com.magnessdk.network.RequestContext;

/**
 * Holds the SdkContext that {@link e} makes and the session that it starts.
 */
final class SdkSettings {
  private static final SdkSettings instance = new SdkSettings();
  volatile SdkContext sdkContext;
  volatile RequestContext session;

  static SdkSettings getInstance() {
    return instance;
  }
}
