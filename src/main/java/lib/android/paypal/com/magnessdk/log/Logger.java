/*
 * Prints an exception's full stack trace at the given priority, tagged with the source class's
 * simple name.
 */
package lib.android.paypal.com.magnessdk.log;

import android.util.Log;

/**
 * Writes the collector's errors to Android's log.
 */
public final class Logger {

  private Logger() {
  }

  public static void log(Class<?> source, int priority, Exception e) {
    Log.println(priority, source.getSimpleName(), Log.getStackTraceString(e));
  }
}
