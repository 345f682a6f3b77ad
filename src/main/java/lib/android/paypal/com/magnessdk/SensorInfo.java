/*
 * Static helpers for sensor payloads: describe turns a Sensor's fixed properties into a small JSON
 * object, and merge copies one object's keys into another.
 */
package lib.android.paypal.com.magnessdk;

import android.hardware.Sensor;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The fixed details of a sensor, as sent beside its readings.
 */
final class SensorInfo {

  private SensorInfo() {
  }

  static JSONObject describe(Sensor sensor) throws JSONException {
    JSONObject info = new JSONObject();
    info.put("n", sensor.getName());
    info.put("v", sensor.getVendor());
    info.put("ver", sensor.getVersion());
    // Power, resolution and range are floats sent as strings, e.g. 0.5f as "0.5"; the version
    // stays an int.
    info.put("pw", String.valueOf(sensor.getPower()));
    info.put("res", String.valueOf(sensor.getResolution()));
    info.put("mr", String.valueOf(sensor.getMaximumRange()));
    return info;
  }

  /**
   * Copies every key of source into target, which is returned.
   */
  static JSONObject merge(JSONObject target, JSONObject source) throws JSONException {
    Iterator<String> keys = source.keys();
    while (keys.hasNext()) {
      String key = keys.next();
      // target is changed in place, and on a duplicate key the source's value wins.
      target.put(key, source.get(key));
    }
    return target;
  }
}
