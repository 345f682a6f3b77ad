/*
 * Keeps one process-wide set of remote configuration strings next to built-in defaults. init binds
 * a context, creates storage and a single-thread executor, reloads the defaults, then parses the
 * JSON saved in shared preferences under sim_rc. If nothing is saved, it instead downloads the
 * config in the background from the customer's endpoint, parses it and saves it. A parsed configs
 * object replaces remoteValues as a whole, and its hashcode becomes configHash. loaded turns true
 * only after a successful parse.
 */
package com.mivevel.recon;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A single-constant enum, so INSTANCE is the only instance.
 */
enum RemoteConfig {

    INSTANCE;

    private final String storageKey = "sim_rc";

    /**
     * volatile because FetchTask sets it on the executor thread while other threads read it.
     */
    private volatile boolean loaded;
    private MivevelContext context;
    private GenericUtil storage;
    private ExecutorService executor;
    private String configHash;

    /**
     * volatile because parseConfig swaps in a whole new map, possibly from the fetch thread; a
     * value added with putValue lasts only until the next successful parse.
     */
    private volatile Map<String, String> remoteValues = new ConcurrentHashMap<>();
    private Map<String, String> defaults = new ConcurrentHashMap<>();

    RemoteConfig() {
        // Defaults are there before any init, for settings read when a MivevelContext is built.
        loadDefaults();
    }

    protected boolean isLoaded() {
        return loaded;
    }

    protected String getValue(String key) {
        return remoteValues.get(key);
    }

    protected void putValue(String key, String value) {
        remoteValues.put(key, value);
    }

    protected String getDefault(String key) {
        return defaults.get(key);
    }

    protected String getConfigHash() {
        return configHash;
    }

    /**
     * Each call creates a new executor and reloads. When a config is already stored, no download
     * happens.
     */
    protected void init(MivevelContext context) {
        this.context = context;
        this.storage = new GenericUtil(context.getApplicationContext(), null);
        this.executor = Executors.newSingleThreadExecutor();
        load();
    }

    /**
     * Drops the endpoint's last two characters and appends the grc path; e.g. an endpoint ending
     * in /b with customer id 42 becomes the same host followed by /grc?c=42&cl=1. Before init, or
     * with a null customer id, the result is empty.
     */
    private String buildConfigUrl() {
        String url = "";
        if (context != null) {
            String customerId = context.getCustomerId();
            String endpoint = context.resolveEndpoint();
            if (customerId != null && endpoint != null) {
                String baseEndpoint = endpoint.substring(0, endpoint.length() - 2);
                url = baseEndpoint + "/grc?c=" + customerId + "&cl=1";
            }
        }
        return url;
    }

    private void load() {
        loadDefaults();
        if (hasStoredConfig()) {
            applyStoredConfig();
        } else {
            fetchRemoteConfig();
        }
    }

    private void loadDefaults() {
        defaults.put("enable_logging", "true");
        defaults.put("hash_confidential_data", "false");
        defaults.put("collect_options", "");
        defaults.put("http_connection_timeout", "10000");
        defaults.put("status_callback_timeout", "10000");
        defaults.put("cache_ttl", "30");
        defaults.put("paths_for_rooted_devices", "/sbin/su,/system/bin/su,/system/xbin/su,/data/local/xbin/su,/data/local/bin/su,/system/sd/xbin/su,/system/bin/failsafe/su,/data/local/su");
        defaults.put("basic_mode_devices", "");
    }

    private boolean hasStoredConfig() {
        if (storage != null) {
            return !RemoteSettings.isBlank(storage.getStringFromSharedPref(storageKey));
        }
        return false;
    }

    protected void fetchRemoteConfig() {
        executor.execute(new FetchTask());
    }

    private void applyStoredConfig() {
        try {
            // A stored string that fails to parse is reported and leaves loaded false; no download
            // is started in its place.
            parseConfig(readStoredConfig());
            loaded = true;
        } catch (Exception ex) {
            ErrorReporter.report(ex);
        }
    }

    private String readStoredConfig() {
        return storage.getStringFromSharedPref(storageKey);
    }

    private void storeConfig(String configStr) {
        if (storage != null) {
            storage.setStringInSharedPref(storageKey, configStr);
        }
    }

    protected void clearStoredConfig() {
        if (storage != null) {
            storage.setStringInSharedPref(storageKey, "");
        }
    }

    private String downloadConfig() throws Exception {
        HttpURLConnection connection = null;
        InputStream is = null;
        String result = "";
        try {
            // An empty URL from buildConfigUrl makes the URL constructor throw
            // MalformedURLException, which is reported and rethrown.
            connection = (HttpURLConnection) new URL(buildConfigUrl()).openConnection();
            connection.setRequestMethod("GET");
            connection.setDoInput(true);
            connection.setUseCaches(false);
            connection.setRequestProperty("Accept", "text/json");
            connection.setRequestProperty("Content-Type", "application/json");
            connection.setConnectTimeout(RemoteSettings.getConnectTimeout());
            // Any status other than 200 leaves result empty; parsing an empty string then fails in
            // parseConfig, so nothing is stored.
            if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                is = connection.getInputStream();
                result = DnaUploader.readStream(is);
            }
        } catch (MalformedURLException e) {
            ErrorReporter.report(e);
            throw new Exception(e);
        } catch (IOException e) {
            ErrorReporter.report(e);
            throw new Exception(e);
        } finally {
            try {
                if (is != null)
                    is.close();
            } catch (Exception e) {
                ErrorReporter.report(e);
            }
            try {
                if (connection != null)
                    connection.disconnect();
            } catch (Exception e) {
                ErrorReporter.report(e);
            }
        }
        return result;
    }

    private void parseConfig(String configStr) throws Exception {
        Map<String, String> configs = new ConcurrentHashMap<>();
        JSONObject configObj;
        try {
            configObj = new JSONObject(configStr);
            if (configObj != null) {
                if (configObj.has("hashcode")) {
                    configHash = configObj.getString("hashcode");
                }
                if (configObj.has("configs")) {
                    JSONObject jsonObject = configObj.getJSONObject("configs");
                    if (jsonObject != null) {
                        String key;
                        String val;
                        Iterator<String> keys = jsonObject.keys();
                        while (keys.hasNext()) {
                            key = keys.next();
                            // Values are cast to String, so a non-string value throws
                            // ClassCastException, which is not caught below. A missing configs
                            // object leaves remoteValues unchanged.
                            val = (String) jsonObject.get(key);
                            if (val != null) {
                                val = val.trim();
                            }
                            configs.put(key, val);
                        }
                        // Swapped in only after every entry is read, so readers never see a
                        // half-filled map.
                        remoteValues = configs;
                    }
                }
            }
        } catch (JSONException e) {
            ErrorReporter.report(e);
            throw new Exception(e);
        }
    }

    /**
     * The string is stored only after it parses, so a bad download never replaces the saved
     * config. Any throwable ends the task with loaded unchanged.
     */
    class FetchTask implements Runnable {

        public void run() {
            try {
                String configStr = downloadConfig();
                parseConfig(configStr);
                storeConfig(configStr);
                loaded = true;
            } catch (Throwable ignored) {
            }
        }
    }
}
