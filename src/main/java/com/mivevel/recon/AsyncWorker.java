/*
 * Base class for the data-collecting workers that a script run starts. Each worker gets its own
 * DnaContainer collector and a concurrent results map, is started with a completion handler, and
 * reports back through that handler from finish. Debug text is forwarded only when a debug handler
 * was given.
 */
package com.mivevel.recon;

import java.util.concurrent.ConcurrentHashMap;

abstract class AsyncWorker {

    interface WorkerCompletionHandler {
        /**
         * The worker's collector arrives here as user, and MivevelScript uploads it.
         */
        void workerCompleted(Boolean isSuccessful, MivevelScript.Error error, DnaContainer user, ConcurrentHashMap<String, Object> results);
    }

    private final MivevelScript.WorkerScriptDebugHandler debugHandler;
    protected final int workerId = 1;
    protected DnaContainer collector;
    protected ConcurrentHashMap<String, Object> results;

    public AsyncWorker(MivevelScript.WorkerScriptDebugHandler debugHandler) {
        this.debugHandler = debugHandler;
        collector = new DnaContainer(debugHandler);
        results = new ConcurrentHashMap<>();
    }

    abstract String getWorkerName();

    abstract int getWorkerId();

    abstract void start(WorkerCompletionHandler completionHandler);

    abstract void finish(Boolean isSuccessful, MivevelScript.Error error);

    void logDebug(String message) {
        if (debugHandler != null) {
            debugHandler.scriptDebugMessage(message);
        }
    }
}
