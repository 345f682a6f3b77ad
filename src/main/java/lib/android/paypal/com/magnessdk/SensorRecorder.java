/*
 * Records up to 150 three-axis readings from one device sensor and returns them with the sensor's
 * description. start creates fresh buffers and calls execute from SensorTask. run, when a handler
 * exists, registers the listener through stop and startListening. takeSnapshot then unregisters
 * the listener and stores the readings under "p". Readings are delivered on the handler's thread.
 */
package lib.android.paypal.com.magnessdk;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Handler;
import android.util.Log;

import lib.android.paypal.com.magnessdk.log.Logger;
import lib.android.paypal.com.magnessdk.network.SensorTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Recorder for the readings of one sensor, assembling them into a {@link JSONObject}.
 */
class SensorRecorder extends SensorTask implements SensorEventListener {
  private SensorManager sensorManager;
  private Sensor sensor;
  private Context context;
  private Handler handler;
  private long lastSampleTime = 0;
  private JSONObject data;
  private JSONArray values;
  private JSONArray records;
  private SdkContext environment;
  private int sensorType;

  SensorRecorder(Context context, SdkContext environment, Handler handler, int type) {
    this.handler = handler;
    this.environment = environment;
    // The manager comes from the environment's context, not the context argument.
    sensorManager = (SensorManager) environment.getContext().getSystemService(Context.SENSOR_SERVICE);
    sensorType = type;
    sensor = sensorManager.getDefaultSensor(sensorType);
    this.context = context;
  }

  @Override
  public void start() {
    data = new JSONObject();
    values = new JSONArray();
    records = new JSONArray();
    execute();
  }

  @Override
  public void stop() {
    startListening(sensorManager);
  }

  @Override
  public void run() {
    if (handler == null) {
      return;
    }

    stop();
  }

  private void startListening(SensorManager sensorManager) {
    registerSensor(sensorManager);
  }

  public JSONObject takeSnapshot() {
    // With no sensor of this type an empty object is returned and no listener was registered.
    if (this.sensor == null) {
      return new JSONObject();
    } else {
      unregisterSensor(sensorManager);
      commitValues();
      return data;
    }
  }

  private void commitValues() {
    try {
      data.put("p", values);
      records.put(data);
    } catch (JSONException ex) {
      Logger.log(this.getClass(), Log.DEBUG, ex);
    }
  }

  private void registerSensor(SensorManager sensorManager) {

    try {
      if (sensor != null) {

        // Sampling period in microseconds, so 50 ms between readings is requested.
        int rate = 50000;

        sensorManager.registerListener(this, sensor, rate, handler);

        JSONObject sensorData = SensorInfo.describe(sensor);
        data = SensorInfo.merge(data, sensorData);

        // The "t" tag names the sensor kind next to its description.
        if (sensorType == Sensor.TYPE_ACCELEROMETER) {
          data.put("t", "ac");
        }
        if (sensorType == Sensor.TYPE_GYROSCOPE) {
          data.put("t", "gy");
        }
      }
    } catch (JSONException ex) {
      Logger.log(this.getClass(), Log.DEBUG, ex);
    }
  }

  private void unregisterSensor(SensorManager sensorManager) {
    sensorManager.unregisterListener(this);
  }

  @Override
  public void onAccuracyChanged(Sensor sensor, int accuracy) {
  }

  @Override
  public void onSensorChanged(SensorEvent event) {
    long currTime = System.currentTimeMillis();

    // A reading is kept only if more than 25 ms passed since the last kept one and fewer than 150
    // are stored; each entry holds x, y and z as strings, then the wall-clock time.
    if (currTime - lastSampleTime > 25 && values.length() < 150) {
      JSONArray vals = new JSONArray();
      vals.put(String.valueOf((double) event.values[0]));
      vals.put(String.valueOf((double) event.values[1]));
      vals.put(String.valueOf((double) event.values[2]));
      vals.put(currTime);

      values.put(vals);
      lastSampleTime = currTime;
    }
  }
}
