/*
 * Posts a page's touch payload to /touch with the session's cmid as the s query value, so cmid
 * "x1" gives /touch?s=x1; Uploader does the posting.
 */
package lib.android.paypal.com.magnessdk.network;

import android.os.Handler;

import lib.android.paypal.com.magnessdk.SdkContext;

import org.json.JSONObject;

/**
 * Uploads a page's touch payload for a session.
 */
public final class TouchUploader extends Uploader {

  public TouchUploader(JSONObject payload, RequestContext session, SdkContext environment,
      Handler handler) {
    super("/touch?s=" + session.getCmid(), payload, environment, handler);
  }
}
