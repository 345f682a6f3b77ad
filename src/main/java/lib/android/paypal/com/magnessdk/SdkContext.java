/*
 * Immutable holder made by e.a and stored in SdkSettings, so collectors and uploads reach the same
 * app context, SettingsConfig and environment. Each setup makes a new SdkContext and with it a new
 * SettingsConfig.
 */
package lib.android.paypal.com.magnessdk;

import android.content.Context;

import lib.android.paypal.com.magnessdk.network.SettingsConfig;

/**
 * What the collectors and uploads share: the app's context, the collection settings and the
 * environment that names the server.
 */
public final class SdkContext {
  private final Context context;
  private final SettingsConfig configuration = new SettingsConfig();
  private final a_2 environment;

  SdkContext(Context context, a_2 environment) {
    this.context = context;
    this.environment = environment;
  }

  public Context getContext() {
    return context;
  }

  public SettingsConfig getConfiguration() {
    return configuration;
  }

  public a_2 getEnvironment() {
    return environment;
  }
}
