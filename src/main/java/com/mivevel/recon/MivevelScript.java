/*
 * Runs the collection script. execute validates the context, schedules the status timeout and
 * queues a ScriptRunnable on a single background thread, so runs happen one at a time. Each run
 * resolves the cached session id and uuid, and asks the magnessdk library for device data when
 * collect options contain 'p'. It then starts the primary worker, the secondary one unless lite
 * mode is on, and the sensor workers for 'a' and 'g' on a thread pool. Each worker's collector is
 * uploaded and synced as that worker completes, and the run ends with a DONE status. getDeviceId
 * answers from a cached result in shared preferences when it can.
 */
package com.mivevel.recon;

import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.Semaphore;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import lib.android.paypal.com.magnessdk.a_2;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * MivevelScript class is a singleton object which need to be used to call the async execute() method.
 */

public class MivevelScript {

    /**
     * toString renders each constant as {code : description}, e.g. {4 : Service Unavailable}, and
     * result maps store that form under error.
     */
    public enum Error {
        INVALID_CONTEXT(0, "Invalid Context"),
        INVALID_CUSTOMER_ID(1, "Invalid Customer ID"),
        REQUEST_TIMEOUT(2, "Request Timeout"),
        RUNTIME_ERROR(3, "Runtime Error"),
        SERVICE_UNAVAILABLE(4, "Service Unavailable"),
        PERMISSION_DENIED(5, "Permission Denied"),
        INVALID_PARAM(6, "Invalid Param");

        private final int code;
        private final String description;

        Error(int code, String description) {
            this.code = code;
            this.description = description;
        }

        public String getDescription() {
            return description;
        }

        public int getCode() {
            return code;
        }

        @Override
        public String toString() {
            return new StringBuilder("{").append(this.getCode()).append(" : ").append(this.getDescription()).append("}").toString();
        }
    }

    /**
     * Key of the session id in cookieCache; the run reads it to reuse a session and again when
     * syncing each worker's data.
     */
    protected static final String SESSION_COOKIE_KEY = "_sim_si";
    protected static final String UUID_COOKIE_KEY = "_sim_uuid";
    /**
     * Cached SessionId across script invocation for the life of this app.
     */
    private static String sessionId = null;
    /**
     * Cached Cookies across script invocation for the life of this app.
     */
    protected static ConcurrentHashMap<String, String> cookieCache = new ConcurrentHashMap<>();
    private static MivevelScript instance;
    private final String logTag = "MivevelScript";
    /**
     * A single thread, so ScriptRunnables queued by successive execute calls on the shared
     * instance run one after another.
     */
    private ExecutorService executor = Executors.newSingleThreadExecutor();

    protected MivevelScript() {
    }

    public static synchronized MivevelScript getInstance() {
        if (instance == null) {
            instance = new MivevelScript();
        }
        return instance;
    }

    /**
     * Created on first call and kept for the life of the process until resetSessionId replaces it.
     */
    public static String getSessionId() {
        if (TextUtils.isEmpty(sessionId))
            sessionId = UUID.randomUUID().toString();
        return sessionId;
    }

    public static String resetSessionId() {
        sessionId = UUID.randomUUID().toString();
        return sessionId;
    }

    /**
     * @param context           MivevelContext
     * @param completionHandler ScriptCompletionHandler
     */
    public void getDeviceId(final MivevelContext context, final ScriptCompletionHandler completionHandler) {
        Map<String, Object> resultMap = new HashMap<>();
        if (validateContext(context, resultMap) == false) {
            notifyHandler(completionHandler, resultMap);
            return;
        }

        GenericUtil util = new GenericUtil(context.getApplicationContext(), null);
        // _sim_cr holds a JSON object whose keys are copied into the result map. Besides
        // device_id, isCachedDeviceValid reads e as an expiry time in milliseconds and s as the
        // session id it belongs to.
        String cached = util.getStringFromSharedPref("_sim_cr");

        if (!TextUtils.isEmpty(cached)) {
            try {
                JSONObject jsonObject = new JSONObject(cached);
                if (jsonObject != null) {
                    Iterator<String> keys = jsonObject.keys();
                    while (keys.hasNext()) {
                        String key = keys.next();
                        resultMap.put(key, jsonObject.get(key));
                    }
                }
            } catch (JSONException e) {
                // An unreadable cache is replaced by a full run that answers the caller's handler.
                ErrorReporter.report(e);
                execute(context, completionHandler);
                return;
            }
        }

        // With a cached device id the caller is answered at once and the status callback gets
        // DONE. The script still runs in the background, without a handler, unless the cache
        // belongs to this session and has not expired.
        if (!TextUtils.isEmpty((String) resultMap.get("device_id"))) {
            notifyHandler(completionHandler, resultMap);
            context.notifyComplete("DONE");
            if (isCachedDeviceValid(resultMap, context.getSessionId())) {
                return;
            }
            execute(context, null);
        } else {
            execute(context, completionHandler);
        }
    }

    /**
     * @param context MivevelContext
     */
    public void execute(final MivevelContext context) {
        execute(context, null);
    }

    /**
     * @param context           MivevelContext
     * @param completionHandler ScriptCompletionHandler
     */
    public void execute(final MivevelContext context, final ScriptCompletionHandler completionHandler) {
        RemoteSettings.init(context);
        ErrorReporter.setContext(context);
        // Scheduled before validation; because notifyComplete reports only once, whichever of
        // TIMEOUT or the run's DONE comes first is what the status handler sees.
        scheduleTimeout(context);
        // Resets the clock set in the constructor, so time_taken_in_ms counts from this call.
        context.startTime = new Date().getTime();
        // Every callback is empty, so debug messages from the run and its workers are discarded.
        final WorkerScriptDebugHandler debugHandler = new WorkerScriptDebugHandler() {
            @Override
            public void scriptDebugMessage(String message) {
            }

            @Override
            public void scriptCompleted(String message, Boolean isSuccessful, Error error) {
            }

            @Override
            public void scriptStarted(String message) {
            }
        };
        debugHandler.scriptDebugMessage(this.logTag + " execute");

        // Validate context
        Map<String, Object> resultMap = new HashMap<>();
        if (validateContext(context, resultMap) == false) {
            notifyHandler(completionHandler, resultMap);
            context.notifyComplete("DONE");
            return;
        }
        // Queued behind any earlier run on the single-thread executor, not started in parallel.
        this.executor.execute(new ScriptRunnable(context, completionHandler, debugHandler));
    }

    private void scheduleTimeout(MivevelContext context) {
        if (context.getStatusCallbackHandler() != null) {
            // new Handler() binds to the calling thread's Looper, so execute must be called from a
            // thread that has one, such as the main thread.
            new Handler().postDelayed(new TimeoutTask(context), context.timeoutMillis);
        }
    }

    private void notifyHandler(ScriptCompletionHandler completionHandler, Map<String, Object> resultMap) {
        if (completionHandler != null) {
            completionHandler.onComplete(resultMap);
        }
    }

    /**
     * True only when the cached s equals the current session id and e is still in the future. For
     * example, a matching session with e one minute ahead returns true, so no refresh run starts.
     */
    private boolean isCachedDeviceValid(Map<String, Object> resultMap, String sessionId) {
        long expiryTime = (Long) resultMap.get("e");
        String cachedSessionId = (String) resultMap.get("s");
        long timeToExpiry = expiryTime - new Date().getTime();
        if (sessionId.equals(cachedSessionId) && timeToExpiry > 0) {
            return true;
        }
        return false;
    }

    /**
     * Checks null context, customer id, session id and application context in that order. It stops
     * at the first failure and puts error and error_description into resultMap.
     */
    private boolean validateContext(MivevelContext context, Map resultMap) {
        if (context == null) {
            Log.d(this.logTag, "MivevelContext can not be null. Discarded Request.");
            resultMap.put("error", Error.INVALID_PARAM.toString());
            resultMap.put("error_description", "MivevelContext can not be null");
            return false;
        } else if (TextUtils.isEmpty(context.getCustomerId())) {
            Log.d(this.logTag, "customerId can not be empty. Discarded Request.");
            resultMap.put("error", Error.INVALID_CUSTOMER_ID.toString());
            resultMap.put("error_description", "customerId can not be empty in MivevelContext");
            return false;
        } else if (TextUtils.isEmpty(context.getSessionId())) {
            Log.d(this.logTag, "sessionId can not be empty. Please use MivevelScript.getSessionId() if app doesn't maintain session. Discarded Request.");
            resultMap.put("error", Error.INVALID_PARAM.toString());
            resultMap.put("error_description", "sessionId can not be empty. Please use MivevelScript.getSessionId() if app doesn't maintain session");
            return false;
        } else if (context.getApplicationContext() == null) {
            Log.d(this.logTag, "applicationContext can not be null. Discarded Request.");
            resultMap.put("error", Error.INVALID_CONTEXT.toString());
            resultMap.put("error_description", "applicationContext can not be null in MivevelContext");
            return false;
        }
        return true;
    }

    /**
     * Delegate that receives the result map of a script invocation.
     */
    public interface ScriptCompletionHandler {

        void onComplete(Map<String, Object> resultMap);
    }

    protected interface WorkerScriptDebugHandler {

        void scriptDebugMessage(String message);

        void scriptCompleted(String message, Boolean isSuccessful, Error error);

        void scriptStarted(String message);
    }

    /**
     * Posted by scheduleTimeout; its TIMEOUT reaches the caller only if the run has not already
     * reported DONE.
     */
    private class TimeoutTask implements Runnable {

        private MivevelContext context;

        TimeoutTask(MivevelContext context) {
            this.context = context;
        }

        @Override
        public void run() {
            context.notifyComplete("TIMEOUT");
        }
    }

    private class ScriptRunnable implements Runnable {
        private MivevelContext context;
        private ScriptCompletionHandler completionHandler;
        private WorkerScriptDebugHandler debugHandler;

        public ScriptRunnable(final MivevelContext context, final ScriptCompletionHandler completionHandler, final WorkerScriptDebugHandler debugHandler) {
            this.context = context;
            this.completionHandler = completionHandler;
            this.debugHandler = debugHandler;
        }

        public void run() {
            this.debugHandler.scriptStarted(logTag + " scriptStarted " + context.getSessionId());
            GenericUtil util = new GenericUtil(context.getApplicationContext(), debugHandler);

            // Read once and passed to every worker's upload.
            final String referer = util.getHttpReferer();

            try {
                // The session id comes from the cookie cache when present, otherwise from a new
                // random one. Any failure here is reported, and the run continues without the
                // cached values.
                String sessionId = cookieCache.get(SESSION_COOKIE_KEY);
                sessionId = TextUtils.isEmpty(sessionId) ? UUID.randomUUID().toString() : sessionId;
                context.cachedSessionId = sessionId;
                context.cachedUuid = util.getOrCreateUuid(UUID_COOKIE_KEY);
            } catch (Exception e) {
                ErrorReporter.report(e);
                this.debugHandler.scriptDebugMessage(logTag + " read-cached-cookies " + e.getMessage());
            }

            // Ten core threads cover the at most four workers added below, so all of them start at
            // once instead of queueing.
            int maxPoolSize = 10, corePoolSize = 10;
            int keepAliveTime = 1000;
            final BlockingQueue<Runnable> workQueue = new LinkedBlockingQueue<Runnable>();
            final ThreadPoolExecutor workerExecutor = new ThreadPoolExecutor(corePoolSize, maxPoolSize, keepAliveTime, TimeUnit.MILLISECONDS, workQueue);

            lib.android.paypal.com.magnessdk.f.a builder = new lib.android.paypal.com.magnessdk.f.a(context.getApplicationContext());
            lib.android.paypal.com.magnessdk.f magnesSettings = builder.a(lib.android.paypal.com.magnessdk.g.MIVEVEL).a(a_2.LIVE).a();
            lib.android.paypal.com.magnessdk.e.a().a(magnesSettings);
            try {
                lib.android.paypal.com.magnessdk.d magnesResult = null;
                // The magnessdk data call is made only when collect options contain 'p', with an
                // rda_tenant entry in its extra data. Without a result, cmid and deviceData keep
                // their previous values.
                if ((context.getCollectOptions() != null) && (context.getCollectOptions().indexOf('p') > -1)) {
                    HashMap<String, String> additionalData = new HashMap<>();
                    additionalData.put("rda_tenant", "mivevel_tenant");
                    magnesResult = lib.android.paypal.com.magnessdk.e.a().b(context.getApplicationContext(), null, additionalData);
                }
                if (magnesResult != null) {
                    context.cmid = magnesResult.b();
                    context.deviceData = magnesResult.a();
                }
                Log.d(logTag, "cmid: " + context.cmid);

                ArrayList<AsyncWorker> workers = new ArrayList<AsyncWorker>();

                // The primary worker always runs; the secondary one is skipped in lite mode.
                workers.add(new PrimaryDataWorker(context, this.debugHandler));
                if (!context.isMivevelLite()) {
                    workers.add(new SecondaryDataWorker(context, this.debugHandler));
                }

                // Letters are matched case-sensitively; setCollectOptions lowercases what it is
                // given.
                if (context.getCollectOptions() != null) {
                    if (context.getCollectOptions().indexOf('a') > -1) {
                        workers.add(new GyroscopeWorker(context, this.debugHandler));
                    }
                    if (context.getCollectOptions().indexOf('g') > -1) {
                        workers.add(new AccelerometerWorker(context, this.debugHandler));
                    }
                }

                for (final AsyncWorker worker : workers) {
                    workerExecutor.execute(new Runnable() {
                        public void run() {
                            // Each task owns a one-permit semaphore. It takes the permit, starts
                            // the worker, then waits up to 10 seconds for workerCompleted to
                            // release it. This keeps the pool thread busy until the worker reports
                            // or the wait runs out.
                            final Semaphore semaphore = new Semaphore(1);
                            try {
                                semaphore.acquire();
                            } catch (InterruptedException e) {
                                ErrorReporter.report(e);
                            }
                            worker.start(new AsyncWorker.WorkerCompletionHandler() {
                                @Override
                                public void workerCompleted(Boolean isSuccessful, Error error, DnaContainer user, ConcurrentHashMap<String, Object> results) {
                                    debugHandler.scriptDebugMessage(worker.getWorkerName() + " workerCompleted");
                                    // Uploads happen per worker as each completes, not once after
                                    // all workers finish; the same collector is then synced under
                                    // the cached session id.
                                    new DnaUploader(context, completionHandler, debugHandler).upload(user, 1, worker.getWorkerId(), referer);
                                    new GenericUtil(context.getApplicationContext(), debugHandler).syncCachedDna(cookieCache.get(SESSION_COOKIE_KEY), worker.getWorkerName(), user);
                                    semaphore.release();
                                }
                            });

                            try {
                                semaphore.tryAcquire(10000, TimeUnit.MILLISECONDS);
                            } catch (InterruptedException e) {
                                ErrorReporter.report(e);
                                debugHandler.scriptDebugMessage(worker.getWorkerName() + " worker tryAcquire semaphore " + e.getMessage());
                            }
                        }
                    });
                }
                // shutdown lets submitted tasks finish. awaitTermination waits up to 10 seconds in
                // total, after which the run goes on even if some workers have not reported.
                workerExecutor.shutdown();
                try {
                    workerExecutor.awaitTermination(10000, TimeUnit.MILLISECONDS);
                } catch (InterruptedException e) {
                    ErrorReporter.report(e);
                    this.debugHandler.scriptDebugMessage(logTag + " workerExecutor awaitTermination " + context.getSessionId());
                }
                this.debugHandler.scriptCompleted(logTag + " scriptCompleted " + context.getSessionId(), true, null);
            } catch (Exception e) {
                ErrorReporter.report(e);
            } finally {
                try {
                    if (workerExecutor != null) {
                        // Forces a stop when the pool was not already winding down, as when an
                        // exception skipped the shutdown above.
                        if (!workerExecutor.isTerminating()) {
                            workerExecutor.shutdownNow();
                        }
                    }
                } catch (Exception e) {
                    ErrorReporter.report(e);
                }
                // Always sends DONE, even after an exception; notifyComplete ignores it if TIMEOUT
                // was already delivered.
                context.notifyComplete("DONE");
            }
        }
    }
}
