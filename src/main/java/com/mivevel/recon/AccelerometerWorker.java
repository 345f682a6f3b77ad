/*
 * Collects accelerometer readings for one script run. start looks up the default sensor of the
 * type getSensorType returns, writes its name, vendor, power and version into the collector,
 * registers for readings and starts a timeout. finish adds any gathered samples, unregisters, and
 * hands the collector to the completion handler. A missing sensor, or any exception during setup,
 * ends the worker at once with SERVICE_UNAVAILABLE.
 */
package com.mivevel.recon;

import android.hardware.Sensor;

import org.json.JSONArray;

class AccelerometerWorker extends SensorWorker {

    @Override
    String getWorkerName() {
        return "accelerometer-worker";
    }

    public AccelerometerWorker(MivevelContext context, MivevelScript.WorkerScriptDebugHandler debugHandler) {
        super(context, debugHandler);
    }

    int getSensorType() {
        return Sensor.TYPE_ACCELEROMETER;
    }

    @Override
    void start(WorkerCompletionHandler completionHandler) {
        // Stored first because finish, which the else branch and the catch call, reports through
        // this handler.
        super.completionHandler = completionHandler;
        try {
            Sensor sensor = sensorManager.getDefaultSensor(getSensorType());

            if (sensor != null) {
                // A fresh array on each start, so readings from an earlier run are not reported
                // again.
                samples = new JSONArray();
                collector.addEntry("g4", sensor.getName(), true);
                collector.addEntry("g5", sensor.getVendor(), true);
                collector.addEntry("g6", sensor.getPower(), true);
                collector.addEntry("g7", sensor.getVersion(), true);
                registerSensor(sensor);
                startTimeout();
            } else {
                finish(false, MivevelScript.Error.SERVICE_UNAVAILABLE);
            }
        } catch (Exception ex) {
            ErrorReporter.report(ex);
            finish(false, MivevelScript.Error.SERVICE_UNAVAILABLE);
        }
    }

    @Override
    void finish(Boolean isSuccessful, MivevelScript.Error error) {
        // samples is still null when no sensor was found, and the length check skips an empty run,
        // so g8 is added only when readings arrived.
        if (samples != null && samples.length() > 0) {
            collector.addEntry("g8", samples, false);
        }
        unregisterSensors();
        super.completionHandler.workerCompleted(isSuccessful, error, collector, this.results);
    }
}
