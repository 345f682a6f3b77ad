/*
 * Gives fixed collection settings: sensors record for 2 seconds, and isEnabled returns true for
 * every signal, whatever its argument.
 */
package lib.android.paypal.com.magnessdk.network;

/**
 * Collection settings. The defaults turn each collection on.
 */
public final class SettingsConfig {
  private static final int SENSOR_DURATION_SECONDS = 2;

  public int getSensorDurationSeconds() {
    return SENSOR_DURATION_SECONDS;
  }

  /**
   * @param signal 96 for the accelerometer, 97 for the gyroscope
   */
  public boolean isEnabled(int signal) {
    return true;
  }
}
