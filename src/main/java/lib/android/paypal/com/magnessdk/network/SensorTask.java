/*
 * Base for sensor recording tasks: subclasses supply start, stop and run, and execute calls run on
 * the caller's own thread.
 */
package lib.android.paypal.com.magnessdk.network;

/**
 * A sensor's recording task: {@link #execute()} ends in {@link #run()}.
 */
public abstract class SensorTask implements Runnable {

  public abstract void start();

  public abstract void stop();

  protected void execute() {
    run();
  }
}
