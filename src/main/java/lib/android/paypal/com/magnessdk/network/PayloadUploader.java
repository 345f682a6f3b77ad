/*
 * Picks the upload path from isOneClick, adds the session id as the s query value and leaves the
 * posting to Uploader. For example, session "abc" without one-click goes to /data?s=abc.
 */
package lib.android.paypal.com.magnessdk.network;

import android.os.Handler;

import lib.android.paypal.com.magnessdk.SdkContext;

import org.json.JSONObject;

/**
 * Uploads device data and sensor payloads; a one-click payload goes to its own path.
 */
public final class PayloadUploader extends Uploader {

  public PayloadUploader(String sessionId, JSONObject payload, SdkContext environment,
      Handler handler, boolean isOneClick) {
    super((isOneClick ? "/oneclick?s=" : "/data?s=") + sessionId, payload, environment, handler);
  }
}
