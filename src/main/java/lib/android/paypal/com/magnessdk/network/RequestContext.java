/*
 * Holds a session's cmid and tenant, and never changes them. TouchUploader puts the cmid in its
 * path; nothing here checks either value for null.
 */
package lib.android.paypal.com.magnessdk.network;

/**
 * A collection session: its cmid, and the tenant that the integration named, if any.
 */
public final class RequestContext {
  private final String cmid;
  private final String tenant;

  public RequestContext(String cmid, String tenant) {
    this.cmid = cmid;
    this.tenant = tenant;
  }

  public String getCmid() {
    return cmid;
  }

  public String getTenant() {
    return tenant;
  }
}
