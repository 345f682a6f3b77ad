/*
 * Writes each reported error to the Android log, tagged with the session ID of the context last
 * set. enable_logging is read on every call, so logging follows the current remote setting. The
 * volatile context is read once into a local, so a concurrent setContext cannot change it between
 * the null check and its use.
 */
package com.mivevel.recon;

import android.util.Log;

/**
 * Logs the SDK's errors, with the session of the latest run, unless the remote setting
 * enable_logging is false.
 */
final class ErrorReporter {

    private static final String TAG = "MivevelScript";
    private static volatile MivevelContext context;

    private ErrorReporter() {
    }

    static void setContext(MivevelContext context) {
        ErrorReporter.context = context;
    }

    static void report(Throwable error) {
        if (!RemoteSettings.getConfigBoolean("enable_logging")) {
            return;
        }
        MivevelContext current = context;
        // With no context set, the message reads "session null".
        String session = current == null ? null : current.getSessionId();
        Log.e(TAG, "session " + session + ": " + error, error);
    }
}
