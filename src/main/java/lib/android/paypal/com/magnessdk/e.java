/*
 * Process-wide singleton. The setup method a must run before b, because b reads the SdkContext
 * that setup stores in SdkSettings and the stored settings' source and environment. b builds the
 * device data and publishes a new session. It initialises the three trackers with that session and
 * the shared handler, starts sensor collection, and hands the data to a PayloadUploader. It then
 * returns the data and cmid. Setup and collection are synchronized on the instance, so they never
 * interleave.
 */
package lib.android.paypal.com.magnessdk;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.text.TextUtils;
import android.util.Log;
import android.view.MotionEvent;
import android.widget.EditText;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import lib.android.paypal.com.magnessdk.log.Logger;
import lib.android.paypal.com.magnessdk.network.PayloadUploader;
import lib.android.paypal.com.magnessdk.network.RequestContext;
import lib.android.paypal.com.magnessdk.network.SettingsConfig;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The collector's entry: {@link #a(f)} sets it up, {@link #b(Context, String, HashMap)} collects
 * and submits the device data and starts a session for the trackers, which the app then feeds
 * through {@link #onTouch}, {@link #watch} and {@link #onFocusChanged}.
 */
public final class e {
  private static final e instance = new e();
  private f settings;
  private Handler handler;

  private e() {
  }

  public static e a() {
    return instance;
  }

  public synchronized void a(f settings) {
    this.settings = settings;
    // Each setup replaces the shared SdkContext, so collectors see the newest app context and
    // environment.
    SdkSettings.getInstance().sdkContext = new SdkContext(settings.context, settings.environment);
    // The handler thread is made only on the first setup; later setups reuse it, so they start no
    // more threads.
    if (handler == null) {
      HandlerThread thread = new HandlerThread("magnessdk");
      thread.start();
      handler = new Handler(thread.getLooper());
    }
  }

  public synchronized d b(Context context, String cmid, HashMap<String, String> additionalData) {
    if (TextUtils.isEmpty(cmid)) {
      // A missing or empty cmid becomes a random UUID without hyphens, 32 hex characters.
      cmid = UUID.randomUUID().toString().replace("-", "");
    }
    SdkContext sdkContext = SdkSettings.getInstance().sdkContext;
    SettingsConfig configuration = sdkContext.getConfiguration();
    JSONObject deviceData = new JSONObject();
    JSONObject sensorOptions = new JSONObject();
    try {
      deviceData.put("cmid", cmid);
      deviceData.put("os_version", Build.VERSION.RELEASE);
      deviceData.put("model", Build.MODEL);
      deviceData.put("app_id", context.getPackageName());
      deviceData.put("app_version",
          context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName);
      if (additionalData != null) {
        // Additional data is added after the basic keys and may overwrite them, e.g. "model";
        // source and environment come after it, so they cannot be overwritten.
        for (Map.Entry<String, String> entry : additionalData.entrySet()) {
          deviceData.put(entry.getKey(), entry.getValue());
        }
      }
      deviceData.put("source", settings.source.name());
      deviceData.put("environment", settings.environment.name());
      // These two flags from the configuration are passed to the sensor tracker's start under the
      // keys "ac" and "gy".
      sensorOptions.put("ac", configuration.isEnabled(96));
      sensorOptions.put("gy", configuration.isEnabled(97));
    } catch (JSONException | PackageManager.NameNotFoundException ex) {
      // On failure the keys not yet added are skipped, but the partial data is still uploaded and
      // the session still starts.
      Logger.log(getClass(), Log.ERROR, ex);
    }

    RequestContext session = new RequestContext(cmid,
        additionalData == null ? null : additionalData.get("rda_tenant"));
    // The session is published before the trackers start, so payloads built while they start read
    // the new session.
    SdkSettings.getInstance().session = session;
    SensorTracker.getInstance().init(session, configuration, handler, sdkContext);
    TouchTracker.getInstance().init(session, sdkContext, handler);
    InputTracker.getInstance().init(session, sdkContext, handler);
    SensorTracker.getInstance().start(sdkContext, cmid, sensorOptions);

    new PayloadUploader(cmid, deviceData, sdkContext, handler, false).start();
    return new d(deviceData, cmid);
  }

  /**
   * Passes a touch on the named view to the touch tracker; ignored before a session exists.
   */
  public void onTouch(MotionEvent event, String viewName, Context context) {
    TouchTracker.getInstance().onTouch(event, viewName, context);
  }

  /**
   * Watches a text field's input; ignored before a session exists.
   */
  public void watch(EditText editText, String name, String field, Context context,
      boolean manualFocusControl) {
    // Without a session no field is watched; a later call after b has run is needed to watch it.
    if (SdkSettings.getInstance().session != null) {
      InputTracker.getInstance().watch(editText, name, field, context, manualFocusControl);
    }
  }

  /**
   * Reports a focus change of a field watched with manual focus control.
   */
  public void onFocusChanged(EditText editText, String name, String field, boolean hasFocus) {
    InputTracker.getInstance().onFocusChanged(editText, name, field, hasFocus);
  }
}
