/*
 * Listens on the app's SensorManager and appends every reading to samples, one array per event. A
 * daemon Timer closes the window after SAMPLING_WINDOW_MILLIS by calling finish(true, null) on the
 * timer's thread, not the sensor thread. registerSensor and startTimeout are the steps that begin
 * sampling. unregisterSensors removes this listener from every sensor it was registered for.
 */
package com.mivevel.recon;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;

/**
 * Base of the workers that sample one sensor: readings are appended to samples until the
 * sampling window closes with finish(true, null).
 */
abstract class SensorWorker extends AsyncWorker implements SensorEventListener {

    /**
     * Well inside the 10 seconds that the runner waits for a worker.
     */
    private static final long SAMPLING_WINDOW_MILLIS = 3000;
    protected final SensorManager sensorManager;
    protected JSONArray samples;
    protected WorkerCompletionHandler completionHandler;

    SensorWorker(MivevelContext context, MivevelScript.WorkerScriptDebugHandler debugHandler) {
        super(debugHandler);
        sensorManager = (SensorManager) context.getApplicationContext().getSystemService(Context.SENSOR_SERVICE);
    }

    @Override
    int getWorkerId() {
        // The default ID for sensor workers; GyroscopeWorker overrides it with 4.
        return 3;
    }

    void registerSensor(Sensor sensor) {
        // Readings are requested at the SENSOR_DELAY_GAME rate.
        sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_GAME);
    }

    void unregisterSensors() {
        sensorManager.unregisterListener(this);
    }

    /**
     * Closes the sampling window once, after SAMPLING_WINDOW_MILLIS.
     */
    void startTimeout() {
        // The timer thread is a daemon named after the worker, and it is cancelled inside its own
        // task, so its thread ends after the single run.
        final Timer timer = new Timer(getWorkerName(), true);
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                timer.cancel();
                finish(true, null);
            }
        }, SAMPLING_WINDOW_MILLIS);
    }

    @Override
    public synchronized void onSensorChanged(SensorEvent event) {
        // Each reading is [x, y, z, time in ms].
        JSONArray reading = new JSONArray();
        // At most three values are kept, fewer if the event has fewer, e.g. {0.1, 9.8, -0.2} gives
        // ["0.1", "9.8", "-0.2", time].
        for (int i = 0; i < 3 && i < event.values.length; i++) {
            reading.put(String.valueOf(event.values[i]));
        }
        // The time is wall-clock time when the reading is delivered, not the event's own
        // timestamp.
        reading.put(System.currentTimeMillis());
        samples.put(reading);
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }
}
