/*
 * Shared logic for collectors that read the process-wide session from SdkSettings. A collection
 * runs only while a session exists and its switch in collectionConfig is not false. Payloads use
 * the primary JSON form, with the tenant added when the session has one. Subclasses supply the
 * payload builders and the event hook.
 */
package lib.android.paypal.com.magnessdk;

import android.content.Context;
import android.text.TextUtils;

import lib.android.paypal.com.magnessdk.network.RequestContext;
import lib.android.paypal.com.magnessdk.network.SettingsConfig;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base of the collectors: whether a collection runs, and the two payload formats. The primary
 * format carries the name, the key, the data and the session's cmid; the secondary one, used when
 * the session names a tenant, carries the tenant too.
 */
abstract class BaseCollector {
  /**
   * Per-key switches of the collections; null, or a key left out, leaves that collection on.
   */
  JSONObject collectionConfig;

  boolean isCollectionEnabled(RequestContext session, SettingsConfig configuration,
      JSONObject collectionConfig, String key, Context context) {
    // configuration and context are not used here; e.g. a config of {"ac": false} turns only "ac"
    // off and leaves every other key on.
    return session != null && (collectionConfig == null || collectionConfig.optBoolean(key, true));
  }

  boolean isSecondaryFormat(String key) {
    // The session is read at call time, so a new session from e.b changes the answer for later
    // calls.
    return isSecondaryFormatForSession(SdkSettings.getInstance().session, key);
  }

  boolean isSecondaryFormatForSession(RequestContext session, String key) {
    // The key is not used; a session with a null or empty tenant gives the primary format.
    return session != null && !TextUtils.isEmpty(session.getTenant());
  }

  JSONObject buildPrimaryPayload(String name, JSONArray data, String key) throws JSONException {
    RequestContext session = SdkSettings.getInstance().session;
    JSONObject payload = new JSONObject();
    payload.put("n", name);
    payload.put("k", key);
    payload.put("d", data);
    // With no session the value is null, which org.json treats as removing the key, so cmid is
    // left out.
    payload.put("cmid", session == null ? null : session.getCmid());
    return payload;
  }

  JSONObject buildSecondaryPayload(String name, JSONArray data, String key) throws JSONException {
    RequestContext session = SdkSettings.getInstance().session;
    // The secondary form is the primary payload plus "tenant", so both forms share n, k, d and
    // cmid.
    return buildPrimaryPayload(name, data, key).put("tenant", session == null ? null : session.getTenant());
  }

  abstract JSONObject buildPayload();

  abstract JSONObject buildPayloadFor(SdkContext environment, RequestContext externalContext,
      SettingsConfig settings);

  abstract void onEvent(int signal, SdkContext environment);
}
