/*
 * Gathers a fixed set of entries synchronously inside start, then reports straight to the handler
 * that start stored, so finish must not run before start. Hardware, OS, screen and package values
 * are flagged cacheable. Locale, time zone, the collector's cmid and device data, and the touch
 * samples are not. Any exception stops the collection at that point and reports failure with
 * RUNTIME_ERROR. The entries added before it still go to the handler.
 */
package com.mivevel.recon;

import android.content.Context;
import android.os.Build;
import android.util.DisplayMetrics;

import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Always run: the device's and app's basic attributes, the bundled collector's result and the
 * app's touch samples. Its upload's answer is the run's answer.
 */
class PrimaryDataWorker extends AsyncWorker {

    /**
     * DnaUploader compares against this ID to pick the upload whose answer is the run's.
     */
    static final int WORKER_ID = 1;
    private final MivevelContext context;
    private WorkerCompletionHandler completionHandler;

    public PrimaryDataWorker(MivevelContext context, MivevelScript.WorkerScriptDebugHandler debugHandler) {
        super(debugHandler);
        this.context = context;
    }

    @Override
    String getWorkerName() {
        return "primary-data-worker";
    }

    @Override
    int getWorkerId() {
        return WORKER_ID;
    }

    @Override
    void start(WorkerCompletionHandler completionHandler) {
        this.completionHandler = completionHandler;
        boolean collected = true;
        try {
            Context app = context.getApplicationContext();
            DisplayMetrics metrics = app.getResources().getDisplayMetrics();
            collector.addEntry("manufacturer", Build.MANUFACTURER, true);
            collector.addEntry("model", Build.MODEL, true);
            collector.addEntry("os_version", Build.VERSION.RELEASE, true);
            collector.addEntry("sdk_int", Build.VERSION.SDK_INT, true);
            // e.g. "1080x1920" for a 1080-by-1920 pixel display.
            collector.addEntry("screen", metrics.widthPixels + "x" + metrics.heightPixels, true);
            collector.addEntry("app_id", app.getPackageName(), true);
            collector.addEntry("locale", Locale.getDefault().toString(), false);
            collector.addEntry("timezone", TimeZone.getDefault().getID(), false);
            // cmid and deviceData are read from fields on the context at the time start runs.
            collector.addEntry("cmid", context.cmid, false);
            collector.addEntry("device_data", context.deviceData, false);
            collector.addEntry("touch_events", toJson(context.getTouchEvents()), false);
        } catch (Exception e) {
            ErrorReporter.report(e);
            collected = false;
        }
        // finish runs on the thread that called start, before start returns.
        finish(collected, collected ? null : MivevelScript.Error.RUNTIME_ERROR);
    }

    private JSONArray toJson(List<PointerSample> touchEvents) throws JSONException {
        // A null list gives a null entry; an empty list gives an empty array.
        if (touchEvents == null) {
            return null;
        }
        JSONArray samples = new JSONArray();
        for (PointerSample sample : touchEvents) {
            JSONObject json = new JSONObject();
            // Coordinates are sent as strings, e.g. 12.5f as "12.5".
            json.put("x", String.valueOf(sample.getX()));
            json.put("y", String.valueOf(sample.getY()));
            json.put("t", sample.getTime());
            samples.put(json);
        }
        return samples;
    }

    @Override
    void finish(Boolean isSuccessful, MivevelScript.Error error) {
        completionHandler.workerCompleted(isSuccessful, error, collector, results);
    }
}
