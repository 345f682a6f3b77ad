/*
 * Reuses the inherited sampling and changes only the name, the worker ID 4 (which replaces
 * SensorWorker's 3) and the sensor type, so its upload can be told apart from the accelerometer's.
 */
package com.mivevel.recon;

import android.hardware.Sensor;

/**
 * As AccelerometerWorker, for the gyroscope (collect option 'a').
 */
class GyroscopeWorker extends AccelerometerWorker {

    public GyroscopeWorker(MivevelContext context, MivevelScript.WorkerScriptDebugHandler debugHandler) {
        super(context, debugHandler);
    }

    @Override
    String getWorkerName() {
        return "gyroscope-worker";
    }

    @Override
    int getWorkerId() {
        return 4;
    }

    @Override
    int getSensorType() {
        return Sensor.TYPE_GYROSCOPE;
    }
}
