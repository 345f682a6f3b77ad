/*
 * Holds one constant, MIVEVEL, which f's builder also uses as its default source.
 */
package lib.android.paypal.com.magnessdk;

/**
 * The integration that uses the collector; sent with the device data as its source.
 */
public enum g {
  MIVEVEL
}
