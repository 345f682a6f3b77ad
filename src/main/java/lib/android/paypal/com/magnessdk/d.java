/*
 * Immutable pair returned by e.b: a() gives the same device-data object that b built, not a copy,
 * and b() gives the cmid used.
 */
package lib.android.paypal.com.magnessdk;

import org.json.JSONObject;

/**
 * The result of a collection: the device data that was submitted and its cmid.
 */
public final class d {
  private final JSONObject deviceData;
  private final String cmid;

  d(JSONObject deviceData, String cmid) {
    this.deviceData = deviceData;
    this.cmid = cmid;
  }

  public JSONObject a() {
    return deviceData;
  }

  public String b() {
    return cmid;
  }
}
