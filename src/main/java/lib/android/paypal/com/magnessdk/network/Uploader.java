/*
 * Shared base of the upload classes. A subclass fixes the path; start posts this Runnable to the
 * handler, and run, on that handler's thread, opens a connection to the environment URL plus the
 * path, writes the payload as UTF-8 JSON and checks the status. Every exception, a non-200 reply
 * included, is logged and dropped, so the caller never learns of a failure.
 */
package lib.android.paypal.com.magnessdk.network;

import android.os.Handler;
import android.util.Log;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import lib.android.paypal.com.magnessdk.SdkContext;
import lib.android.paypal.com.magnessdk.log.Logger;

import org.json.JSONObject;

/**
 * The one POST routine of the collector's uploads: posts the payload as JSON to a path of the
 * environment's server, on the handler's thread. A failure is logged, never thrown.
 */
abstract class Uploader implements Runnable {
  /**
   * Used for both connecting and reading, so one upload to a silent server holds the handler's
   * thread for up to about 10 s at each stage.
   */
  private static final int TIMEOUT_MILLIS = 10000;
  private final String path;
  private final JSONObject payload;
  private final SdkContext environment;
  private final Handler handler;

  Uploader(String path, JSONObject payload, SdkContext environment, Handler handler) {
    this.path = path;
    this.payload = payload;
    this.environment = environment;
    this.handler = handler;
  }

  public void start() {
    handler.post(this);
  }

  @Override
  public void run() {
    HttpURLConnection connection = null;
    try {
      URL url = new URL(environment.getEnvironment().getUrl() + path);
      connection = (HttpURLConnection) url.openConnection();
      connection.setRequestMethod("POST");
      connection.setDoOutput(true);
      connection.setConnectTimeout(TIMEOUT_MILLIS);
      connection.setReadTimeout(TIMEOUT_MILLIS);
      connection.setRequestProperty("Content-Type", "application/json");
      try (OutputStream out = connection.getOutputStream()) {
        out.write(payload.toString().getBytes(StandardCharsets.UTF_8));
      }
      // Reading the response code sends the body and waits for the reply; only 200 counts as
      // success, so 201 or 204 are logged as errors too.
      int status = connection.getResponseCode();
      if (status != HttpURLConnection.HTTP_OK) {
        throw new java.io.IOException("HTTP " + status + " from " + path);
      }
    } catch (Exception e) {
      Logger.log(getClass(), Log.ERROR, e);
    } finally {
      // Null when the URL could not be built or openConnection failed, so there is nothing to
      // close.
      if (connection != null) {
        connection.disconnect();
      }
    }
  }
}
