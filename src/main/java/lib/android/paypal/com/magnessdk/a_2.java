/*
 * An enum whose only constant holds a base URL; getUrl checks the system property on every call,
 * so setting it before an upload, as Example does, takes effect at once.
 */
package lib.android.paypal.com.magnessdk;

/**
 * The environment, which carries the base URL of the collection server. The system property
 * {@value #URL_PROPERTY} names another base URL, for runs against a server on this machine.
 */
public enum a_2 {
  LIVE("https://magnes.mivevel.com");

  public static final String URL_PROPERTY = "magnessdk.url";
  private final String url;

  a_2(String url) {
    this.url = url;
  }

  public String getUrl() {
    return System.getProperty(URL_PROPERTY, url);
  }
}
