/*
 * Wraps the app's private preferences file for the SDK's string values. The UUID store and the DNA
 * cache build on its string getter and setter. It also gives the app's referrer and protect, which
 * hashes values sent off the device when hashing is on.
 */
package com.mivevel.recon;

import android.content.Context;
import android.content.SharedPreferences;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.UUID;

import org.json.JSONObject;

/**
 * The SDK's storage in the app's preferences, and small helpers of the run. A null Context is
 * allowed: reads then give null and writes do nothing.
 */
class GenericUtil {

    private static final String PREFS_NAME = "mivevel";
    private static final String CACHED_DNA_PREFIX = "_sim_dna_";
    private final Context context;
    private final MivevelScript.WorkerScriptDebugHandler debugHandler;

    GenericUtil(Context context, MivevelScript.WorkerScriptDebugHandler debugHandler) {
        this.context = context;
        this.debugHandler = debugHandler;
    }

    private SharedPreferences getPreferences() {
        return context == null ? null : context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    String getStringFromSharedPref(String key) {
        SharedPreferences preferences = getPreferences();
        return preferences == null ? null : preferences.getString(key, null);
    }

    void setStringInSharedPref(String key, String value) {
        SharedPreferences preferences = getPreferences();
        if (preferences != null) {
            // commit writes synchronously, so the value is stored by the time this returns.
            preferences.edit().putString(key, value).commit();
        }
    }

    /**
     * The app's package, as an Android app referrer.
     */
    String getHttpReferer() {
        // Gives the package name after the android-app scheme prefix, or null without a Context.
        return context == null ? null : "android-app://" + context.getPackageName();
    }

    /**
     * A UUID kept in preferences under the key, made on first use.
     */
    synchronized String getOrCreateUuid(String key) {
        String uuid = getStringFromSharedPref(key);
        if (RemoteSettings.isBlank(uuid)) {
            uuid = UUID.randomUUID().toString();
            setStringInSharedPref(key, uuid);
        }
        return uuid;
    }

    /**
     * Keeps the worker's fixed attributes, with the server session they were sent in.
     */
    void syncCachedDna(String sessionCookie, String workerName, DnaContainer dna) {
        try {
            JSONObject cached = new JSONObject();
            // The key becomes CACHED_DNA_PREFIX plus the worker name, e.g.
            // "_sim_dna_primary-data-worker".
            cached.put("si", sessionCookie);
            cached.put("dna", dna.getCacheableEntries());
            setStringInSharedPref(CACHED_DNA_PREFIX + workerName, cached.toString());
            if (debugHandler != null) {
                debugHandler.scriptDebugMessage(workerName + " dna cached");
            }
        } catch (Exception e) {
            ErrorReporter.report(e);
        }
    }

    /**
     * The value as SHA-256 hex when the app or the remote setting hash_confidential_data asks
     * for hashing, else as it is.
     */
    static String protect(MivevelContext context, String value) {
        // null always comes back as null; otherwise hashing happens when either the app's flag or
        // the remote flag is set.
        if (value == null || !(context.isHashConfidentialData()
                || RemoteSettings.getConfigBoolean("hash_confidential_data"))) {
            return value;
        }
        try {
            // The 32-byte digest becomes 64 lowercase hex characters, each byte two digits with a
            // leading zero, e.g. 0x0a gives "0a".
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(value.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide SHA-256, so this is not expected to happen.
            throw new IllegalStateException(e);
        }
    }
}
