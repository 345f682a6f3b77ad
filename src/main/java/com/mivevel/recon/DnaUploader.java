/*
 * Sends a worker's DNA as one JSON POST that carries the session and UUID cookies, and stores
 * every cookie the server sets. Only the primary worker's upload yields a result. Its response
 * body becomes the answer map. On any failure an error map with SERVICE_UNAVAILABLE is built
 * instead. So, with a handler set, the completion handler is called once for the primary worker
 * and never for the others. Failures of the other workers are only reported.
 */
package com.mivevel.recon;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Uploads one worker's DNA to the context's endpoint. The primary worker's answer is the run's:
 * it goes to the completion handler and is cached under "_sim_cr" for getDeviceId.
 */
class DnaUploader {

    private final MivevelContext context;
    private final MivevelScript.ScriptCompletionHandler completionHandler;
    private final MivevelScript.WorkerScriptDebugHandler debugHandler;

    DnaUploader(MivevelContext context, MivevelScript.ScriptCompletionHandler completionHandler,
                MivevelScript.WorkerScriptDebugHandler debugHandler) {
        this.context = context;
        this.completionHandler = completionHandler;
        this.debugHandler = debugHandler;
    }

    void upload(DnaContainer dna, int version, int workerId, String referer) {
        boolean primary = workerId == PrimaryDataWorker.WORKER_ID;
        Map<String, Object> result = null;
        HttpURLConnection connection = null;
        try {
            // The body is built before the connection is opened, so a JSON failure never opens a
            // connection.
            byte[] body = buildBody(dna, version, workerId).toString().getBytes(StandardCharsets.UTF_8);
            connection = (HttpURLConnection) new URL(context.resolveEndpoint()).openConnection();
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setUseCaches(false);
            connection.setConnectTimeout(RemoteSettings.getConnectTimeout());
            connection.setRequestProperty("Content-Type", "application/json");
            // Both cookie values come from fields cached on the context.
            connection.setRequestProperty("Cookie", MivevelScript.SESSION_COOKIE_KEY + "=" + context.cachedSessionId
                    + "; " + MivevelScript.UUID_COOKIE_KEY + "=" + context.cachedUuid);
            if (referer != null) {
                connection.setRequestProperty("Referer", referer);
            }
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body);
            }
            int status = connection.getResponseCode();
            // Cookies are kept before the status check, so a non-200 response's cookies are stored
            // too.
            keepCookies(connection.getHeaderFields());
            if (status != HttpURLConnection.HTTP_OK) {
                // A non-200 status is thrown to share the failure path, e.g. a 500 gives the
                // primary worker the description "DNA upload failed: HTTP 500 from" followed by
                // the endpoint.
                throw new IOException("HTTP " + status + " from " + context.resolveEndpoint());
            }
            String response = readStream(connection.getInputStream());
            if (debugHandler != null) {
                debugHandler.scriptDebugMessage("worker " + workerId + " uploaded");
            }
            // Other workers' response bodies are read and discarded.
            if (primary) {
                result = cacheAnswer(new JSONObject(response));
            }
        } catch (Exception e) {
            ErrorReporter.report(e);
            if (primary) {
                result = new HashMap<>();
                result.put("error", MivevelScript.Error.SERVICE_UNAVAILABLE.toString());
                result.put("error_description", "DNA upload failed: " + e.getMessage());
            }
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        // The handler runs after the connection is released, on the thread that called upload.
        if (result != null && completionHandler != null) {
            completionHandler.onComplete(result);
        }
    }

    private JSONObject buildBody(DnaContainer dna, int version, int workerId) throws Exception {
        JSONObject body = new JSONObject();
        body.put("customer_id", context.getCustomerId());
        body.put("session_id", context.getSessionId());
        body.put("worker_id", workerId);
        body.put("version", version);
        // The user ID goes through protect, so it is sent as SHA-256 hex when hashing is on.
        body.put("user_id", GenericUtil.protect(context, context.getUserId()));
        body.put("event_types", context.getEventTypes());
        body.put("sub_customer_id", context.getTransactionSubCustomerId());
        body.put("transaction_info", context.getTransactionInfo());
        if (context.getMetadata() != null) {
            body.put("metadata", new JSONObject(context.getMetadata()));
        }
        // The upload carries every entry, not only the cacheable ones.
        body.put("dna", dna.toJson());
        return body;
    }

    /**
     * Keeps each cookie that the server sets, by name, in MivevelScript.cookieCache.
     */
    private void keepCookies(Map<String, List<String>> headers) {
        for (Map.Entry<String, List<String>> header : headers.entrySet()) {
            if (!"Set-Cookie".equalsIgnoreCase(header.getKey())) {
                continue;
            }
            for (String cookie : header.getValue()) {
                // For "sid=abc; Path=/" the pair is "sid=abc", giving name "sid" and value "abc";
                // a pair with no '=' or an empty name (equals at 0) is skipped, and a later cookie
                // of the same name overwrites.
                String pair = cookie.split(";", 2)[0];
                int equals = pair.indexOf('=');
                if (equals > 0) {
                    MivevelScript.cookieCache.put(pair.substring(0, equals).trim(), pair.substring(equals + 1).trim());
                }
            }
        }
    }

    /**
     * Caches the answer with its expiry ("e", from cache_ttl in seconds) and session ("s"), and
     * gives it as the result map.
     */
    private Map<String, Object> cacheAnswer(JSONObject answer) throws JSONException {
        // The result is copied before "e" and "s" are added, so the handler never sees them; only
        // the stored copy does.
        Map<String, Object> result = new HashMap<>();
        Iterator<String> keys = answer.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            result.put(key, answer.get(key));
        }
        // With cache_ttl 3600, e is now plus 3,600,000 ms; the product is a long, so it does not
        // wrap for realistic TTLs.
        answer.put("e", new Date().getTime() + RemoteSettings.getCacheTtlSeconds() * 1000);
        answer.put("s", context.getSessionId());
        new GenericUtil(context.getApplicationContext(), debugHandler).setStringInSharedPref("_sim_cr", answer.toString());
        return result;
    }

    /**
     * Reads to end of stream in 4 KB chunks and decodes the whole buffer once, so a UTF-8
     * character split across chunks still decodes correctly.
     */
    static String readStream(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int read;
        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
        return out.toString(StandardCharsets.UTF_8.name());
    }
}
