/*
 * Posts a text field's payload to the fixed /text path through Uploader; unlike the data and touch
 * uploads, no session goes in the path.
 */
package lib.android.paypal.com.magnessdk.network;

import android.os.Handler;

import lib.android.paypal.com.magnessdk.SdkContext;

import org.json.JSONObject;

/**
 * Uploads a text field's input payload.
 */
public final class TextUploader extends Uploader {

  public TextUploader(JSONObject payload, SdkContext environment, Handler handler) {
    super("/text", payload, environment, handler);
  }
}
