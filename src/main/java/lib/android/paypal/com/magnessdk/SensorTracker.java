/*
 * Runs a timed collection from the accelerometer and gyroscope and uploads the readings. init
 * stores the settings and handler and must come before start. start builds recorders for signals
 * 96 and 97, then schedules a one-shot task. After the configured number of seconds, that task
 * snapshots each recorder whose option is on and sends the combined array through PayloadUploader.
 * The "ac" and "gy" options, false when absent, decide both starting and snapshotting.
 */
package lib.android.paypal.com.magnessdk;

import android.content.Context;
import android.hardware.Sensor;
import android.os.Handler;
import android.util.Log;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import lib.android.paypal.com.magnessdk.log.Logger;
import lib.android.paypal.com.magnessdk.network.Constants;
import lib.android.paypal.com.magnessdk.network.PayloadUploader;
import lib.android.paypal.com.magnessdk.network.RequestContext;
import lib.android.paypal.com.magnessdk.network.SettingsConfig;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * For all sensor data collections and for final assembly and transmission.
 */
final class SensorTracker extends BaseCollector {
  private static SensorTracker instance = null;
  private Handler handler;
  private String sessionId = "";
  private SdkContext sdkContext;
  private SensorRecorder accelerometer;
  private SensorRecorder gyroscope;
  /**
   * Snapshots from both recorders; created in init and appended to by the scheduled task.
   */
  private JSONArray sensorData;
  private RequestContext session;
  private SettingsConfig settings;
  private JSONObject options;

  static synchronized SensorTracker getInstance() {
    if (instance == null) {
      instance = new SensorTracker();
    }
    return instance;
  }

  void init(RequestContext session, SettingsConfig settings, Handler handler,
      SdkContext sdkContext) {
    this.session = session;
    this.handler = handler;
    this.settings = settings;
    this.sdkContext = sdkContext;
    sensorData = new JSONArray();
  }

  JSONObject start(final SdkContext environment, String sessionId, final JSONObject options) {
    this.sessionId = sessionId;
    this.options = options;
    // Signal 96 prepares the accelerometer and 97 the gyroscope.
    onEvent(96, environment);
    onEvent(97, environment);

    final ScheduledExecutorService executor =
        Executors.newSingleThreadScheduledExecutor();

    executor.schedule(new Runnable() {
      public void run() {
        if (accelerometer != null && options.optBoolean("ac", false)) {
          sensorData.put(accelerometer.takeSnapshot());
        }
        if (gyroscope != null && options.optBoolean("gy", false)) {
          sensorData.put(gyroscope.takeSnapshot());
        }
        sendPayload();
      }
    }, settings.getSensorDurationSeconds(), TimeUnit.SECONDS);
    // By the scheduled executor's default policy, the already scheduled delayed task still runs
    // after shutdown, and then the thread ends.
    executor.shutdown();
    // Always returns null; results leave only through the upload.
    return null;
  }

  @Override
  void onEvent(int signal, SdkContext environment) {
    try {
      Context appContext = environment.getContext();
      switch (signal) {
        case 96:
          // A recorder is created only if the settings enable the signal, and started only when
          // the matching option is set; it uses SdkSettings' SDK context, not the environment
          // argument.
          if (settings.isEnabled(signal)) {
            accelerometer = new SensorRecorder(appContext, SdkSettings.getInstance().sdkContext,
                handler, Sensor.TYPE_ACCELEROMETER);
            if (options.optBoolean("ac", false)) {
              accelerometer.start();
            }
          }
          break;
        case 97:
          if (settings.isEnabled(signal)) {
            gyroscope = new SensorRecorder(appContext, SdkSettings.getInstance().sdkContext,
                handler, Sensor.TYPE_GYROSCOPE);
            if (options.optBoolean("gy", false)) {
              gyroscope.start();
            }
          }
          break;
      }
    } catch (Exception e) {
      Logger.log(this.getClass(), Log.DEBUG, e);
    }
  }

  private void sendPayload() {
    try {
      // The same choice picks the payload builder and is passed to PayloadUploader.
      boolean isOneClick = isSecondaryFormat("s");
      JSONObject payload;

      if (isOneClick) {
        payload = buildSecondaryPayload(sessionId, sensorData, "s");
      } else {
        payload = buildPrimaryPayload(sessionId, sensorData, "s");
      }

      if (payload != null) {
        new PayloadUploader(sessionId, payload, sdkContext, handler, isOneClick).start();
      }
    } catch (Exception ex) {
      System.out.println(Constants.ERROR_MESSAGE);
    }
  }

  @Override
  JSONObject buildPayload() {
    return null;
  }

  @Override
  JSONObject buildPayloadFor(SdkContext environment, RequestContext externalContext,
      SettingsConfig settings) {
    return null;
  }
}
