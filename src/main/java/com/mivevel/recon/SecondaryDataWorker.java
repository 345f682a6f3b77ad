/*
 * Collects two cacheable entries synchronously in start and then reports to the handler that start
 * stored. The entries are a rooted flag and the ANDROID_ID passed through GenericUtil.protect. An
 * exception at either step reports RUNTIME_ERROR with whatever entry was added before it.
 */
package com.mivevel.recon;

import android.provider.Settings;

import java.io.File;

/**
 * Skipped in lite mode: whether the device is rooted, and its identifier, hashed when hashing is
 * on.
 */
class SecondaryDataWorker extends AsyncWorker {

    private final MivevelContext context;
    private WorkerCompletionHandler completionHandler;

    public SecondaryDataWorker(MivevelContext context, MivevelScript.WorkerScriptDebugHandler debugHandler) {
        super(debugHandler);
        this.context = context;
    }

    @Override
    String getWorkerName() {
        return "secondary-data-worker";
    }

    @Override
    int getWorkerId() {
        return 2;
    }

    @Override
    void start(WorkerCompletionHandler completionHandler) {
        this.completionHandler = completionHandler;
        boolean collected = true;
        try {
            collector.addEntry("rooted", isRooted(), true);
            // ANDROID_ID is read through the app's content resolver, so a Context must be set on
            // the MivevelContext.
            String deviceIdentifier = Settings.Secure.getString(
                    context.getApplicationContext().getContentResolver(), Settings.Secure.ANDROID_ID);
            collector.addEntry("device_identifier", GenericUtil.protect(context, deviceIdentifier), true);
        } catch (Exception e) {
            ErrorReporter.report(e);
            collected = false;
        }
        finish(collected, collected ? null : MivevelScript.Error.RUNTIME_ERROR);
    }

    /**
     * True when any path of the remote setting paths_for_rooted_devices exists.
     */
    private boolean isRooted() {
        // The setting is a comma-separated list, e.g. "/a, ,/b": each part is trimmed, the blank
        // one is skipped, and the first path that exists returns true.
        for (String path : RemoteSettings.getConfigString("paths_for_rooted_devices").split(",")) {
            if (!RemoteSettings.isBlank(path) && new File(path.trim()).exists()) {
                return true;
            }
        }
        return false;
    }

    @Override
    void finish(Boolean isSuccessful, MivevelScript.Error error) {
        completionHandler.workerCompleted(isSuccessful, error, collector, results);
    }
}
