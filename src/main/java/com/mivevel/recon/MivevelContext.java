/*
 * Holds the caller's settings for one script run: customer, session, user, application context,
 * endpoint or zone, transaction entities and collect options. It also holds run state that
 * MivevelScript fills in, such as start time, cached session id and uuid, cmid and device data.
 * resolveEndpoint turns the endpoint or zone into a base URL. getTransactionInfo prefers a raw
 * string over entities built with addEntity. notifyComplete delivers one status callback,
 * whichever of the timeout or the end of the run calls it first.
 */
package com.mivevel.recon;

import android.content.Context;
import android.text.TextUtils;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * MivevelContext class is a context which is used by MivevelScript AND must be used by the SDK user for calling execute().
 */
public class MivevelContext {

    /**
     * The $$zone$$ marker is replaced by a zone in resolveEndpoint.
     */
    protected static final String DEFAULT_ENDPOINT_TEMPLATE = "https://b-$$zone$$.mivevel.com/b";
    protected final float scaleFactor = 2f;
    /**
     * Set when the context is built and reset by execute; notifyComplete measures time_taken_in_ms
     * from it.
     */
    protected long startTime;
    protected String cachedSessionId;
    protected String cachedUuid;
    protected String cmid;
    protected JSONObject deviceData;

    private Context applicationContext;
    private String customerId;
    private String sessionId;
    private String userId;
    private String requestEndpoint;
    private String eventTypes;
    private String zone;
    private String transactionSubCustomerId;
    private String transactionInfo;
    private JSONArray entities;
    private String collectOptions;
    private ScriptStatusCallbackHandler statusCallbackHandler;
    private List<PointerSample> touchEvents;
    private Map<String, String> metadata;
    private boolean mivevelLite = false;
    private boolean hashConfidentialData = false;

    /**
     * Set by the first notifyComplete that has a handler, so later calls are ignored.
     */
    protected boolean completed;
    /**
     * Read from RemoteSettings when the context is built; the two-argument
     * setStatusCallbackHandler replaces it.
     */
    protected long timeoutMillis = RemoteSettings.getCallbackTimeout();

    public MivevelContext() {
        startTime = new Date().getTime();
    }

    public Context getApplicationContext() {
        return applicationContext;
    }

    public void setApplicationContext(Context applicationContext) {
        this.applicationContext = applicationContext;
    }

    public String getCustomerId() {
        return customerId;
    }

    public void setCustomerId(String customerId) {
        this.customerId = customerId;
    }

    public String getSessionId() {
        return sessionId;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public Map<String, String> getMetadata() {
        return metadata;
    }

    public void setMetadata(Map<String, String> metadata) {
        this.metadata = metadata;
    }

    public String getRequestEndpoint() {
        return requestEndpoint;
    }

    public void setRequestEndpoint(String customUrl) {
        this.requestEndpoint = customUrl;
    }

    public String getEventTypes() {
        return eventTypes;
    }

    public void setEventTypes(String eventTypes) {
        this.eventTypes = eventTypes;
    }

    public String getZone() {
        return zone;
    }

    public void setZone(String zone) {
        this.zone = zone;
    }

    public String getTransactionSubCustomerId() {
        return transactionSubCustomerId;
    }

    public void setTransactionSubCustomerId(String transactionSubCustomerId) {
        this.transactionSubCustomerId = transactionSubCustomerId;
    }

    /**
     * A string set through setTransactionInfo wins over added entities. When neither is set the
     * result is null.
     */
    public String getTransactionInfo() {
        String info = null;
        if (transactionInfo != null) {
            info = transactionInfo;
        } else if (entities != null) {
            info = entities.toString();
        }
        return info;
    }

    /**
     * @param transactionInfo JSON formatted string to represent the entities: For example, to
     *                        represent account13 of type account and email1 of type email, this parameter value should be set to
     *                        [{"entity":"account","id":"account13","fields":{}},{"entity":"email","id":"email1","fields":{}}]
     */
    public void setTransactionInfo(String transactionInfo) {
        this.transactionInfo = transactionInfo;
    }

    /**
     * @param entity format to generate a JSON string
     * @param id     id of entity
     * @param field  key-value pair Map for entity fields
     */
    public void addEntity(String entity, String id, Map<String, Object> field) {
        // Created on the first call, so getTransactionInfo falls back to entities only after at
        // least one entity was added.
        if (entities == null) {
            entities = new JSONArray();
        }
        JSONObject jsonObj = new JSONObject();
        try {
            jsonObj.put("entity", entity);
            jsonObj.put("id", id);
            // A null map becomes empty so every entity carries a fields object, e.g.
            // addEntity("email", "email1", null) adds
            // {"entity":"email","id":"email1","fields":{}}.
            if (field == null) {
                field = new HashMap<>();
            }
            jsonObj.put("fields", new JSONObject(field));
        } catch (JSONException e) {
            // Android's org.json declares JSONException on put; none is thrown for these names.
            ErrorReporter.report(e);
            return;
        }
        // Appended only after all three puts succeed, so a failed build adds nothing.
        entities.put(jsonObj);
    }

    public String getCollectOptions() {
        // The value comes from RemoteSettings under collect_options, with the value set here
        // passed as the fallback.
        return RemoteSettings.getConfigStringWithFallback("collect_options", this.collectOptions);
    }

    public void setCollectOptions(String collectOptions) {
        // Lowercased because MivevelScript matches single lowercase letters such as 'p', 'a' and
        // 'g'; a null argument throws NullPointerException here.
        this.collectOptions = collectOptions.toLowerCase();
    }

    public List<PointerSample> getTouchEvents() {
        return touchEvents;
    }

    public void setTouchEvents(List<PointerSample> touchEvents) {
        this.touchEvents = touchEvents;
    }

    public ScriptStatusCallbackHandler getStatusCallbackHandler() {
        return statusCallbackHandler;
    }

    public void setStatusCallbackHandler(ScriptStatusCallbackHandler handler) {
        this.statusCallbackHandler = handler;
    }

    /**
     * The timeout is read by execute when it schedules the TIMEOUT task, so this must be called
     * before execute to take effect.
     */
    public void setStatusCallbackHandler(ScriptStatusCallbackHandler handler, long timeoutMillis) {
        this.statusCallbackHandler = handler;
        this.timeoutMillis = timeoutMillis;
    }

    /**
     * A custom endpoint wins, minus one trailing slash. Otherwise a zone of at least two
     * characters fills the template, and anything shorter falls back to "us". For example, zone
     * "eu" puts b-eu in the host, while zone "e" gives b-us.
     */
    protected String resolveEndpoint() {
        final String defaultZone = "us";
        String endpoint = DEFAULT_ENDPOINT_TEMPLATE;
        String customUrl = getRequestEndpoint();

        if (!TextUtils.isEmpty(customUrl)) {
            endpoint = customUrl.endsWith("/") ? customUrl.substring(0, customUrl.length() - 1) :
                    customUrl;
        } else {
            if (!TextUtils.isEmpty(getZone()) && (getZone().length() >= 2)) {
                endpoint = DEFAULT_ENDPOINT_TEMPLATE.replaceFirst("\\$\\$zone\\$\\$", getZone());
            } else {
                endpoint = DEFAULT_ENDPOINT_TEMPLATE.replaceFirst("\\$\\$zone\\$\\$", defaultZone);
            }
        }
        return endpoint;
    }

    /**
     * synchronized together with the completed flag so that the timeout task and the end of the
     * run, which can race, yield only one onComplete. With no handler set, nothing is marked
     * complete.
     */
    protected synchronized void notifyComplete(String status) {
        if (getStatusCallbackHandler() == null || completed) return;
        completed = true;
        Map<String, Object> resultMap = new HashMap<>();
        resultMap.put("status", status);
        // Elapsed time since startTime, e.g. a start at 1000 and a current time of 3500 report
        // 2500.
        resultMap.put("time_taken_in_ms", new Date().getTime() - startTime);
        getStatusCallbackHandler().onComplete(resultMap);
    }

    public boolean isMivevelLite() {
        return mivevelLite;
    }

    public void setMivevelLite(boolean mivevelLite) {
        this.mivevelLite = mivevelLite;
    }

    public boolean isHashConfidentialData() {
        return hashConfidentialData;
    }

    public void setHashConfidentialData(boolean hashConfidentialData) {
        this.hashConfidentialData = hashConfidentialData;
    }

    @Override
    public String toString() {
        return "MivevelContext{" +
                "applicationContext=" + applicationContext +
                ", customerId='" + customerId + '\'' +
                ", sessionId='" + sessionId + '\'' +
                ", userId='" + userId + '\'' +
                ", requestEndpoint='" + requestEndpoint + '\'' +
                ", eventTypes='" + eventTypes + '\'' +
                ", zone='" + zone + '\'' +
                ", transactionSubCustomerId='" + transactionSubCustomerId + '\'' +
                ", transactionInfo='" + transactionInfo + '\'' +
                ", collectOptions='" + collectOptions + '\'' +
                ", mivevelLite=" + mivevelLite +
                ", hashConfidentialData=" + hashConfidentialData +
                ", cmid='" + cmid + '\'' +
                '}';
    }

    public interface ScriptStatusCallbackHandler {
        void onComplete(Map<String, Object> statusResults);
    }
}
