/*
 * Collects one worker's DNA entries in insertion order and renders them as JSON: all of them for
 * the upload, or only those flagged cacheable for the stored copy. Every method that touches the
 * two maps is synchronized, so adds and reads from different threads see both maps in step.
 */
package com.mivevel.recon;

import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One worker's collected data ("DNA"): keyed entries, each marked as a fixed attribute of the
 * device that may be cached, or not.
 */
class DnaContainer {

    private final MivevelScript.WorkerScriptDebugHandler debugHandler;
    /**
     * entries and cacheable always hold the same keys, because addEntry writes both; a repeated
     * key keeps its first position but takes the new value and flag.
     */
    private final Map<String, Object> entries = new LinkedHashMap<>();
    private final Map<String, Boolean> cacheable = new LinkedHashMap<>();

    DnaContainer(MivevelScript.WorkerScriptDebugHandler debugHandler) {
        this.debugHandler = debugHandler;
    }

    synchronized void addEntry(String key, Object value, boolean isCacheable) {
        entries.put(key, value);
        cacheable.put(key, isCacheable);
        if (debugHandler != null) {
            debugHandler.scriptDebugMessage("dna entry " + key);
        }
    }

    synchronized JSONObject toJson() throws JSONException {
        return toJson(false);
    }

    /**
     * The fixed attributes only.
     */
    synchronized JSONObject getCacheableEntries() throws JSONException {
        return toJson(true);
    }

    private JSONObject toJson(boolean cacheableOnly) throws JSONException {
        JSONObject json = new JSONObject();
        for (Map.Entry<String, Object> entry : entries.entrySet()) {
            // The flag lookup always finds a value because the two maps share their keys.
            if (!cacheableOnly || cacheable.get(entry.getKey())) {
                json.put(entry.getKey(), entry.getValue());
            }
        }
        return json;
    }
}
