/*
 * Holds constants shared by the text collector's payloads: the -1 sentinel for an untimed event,
 * the short codes for text input events and the keys of a payload entry. The tests expect a values
 * list such as ["pa"] and details flags such as "pa":true, both built from these codes.
 */
package lib.android.paypal.com.magnessdk.network;

/**
 * Values that the collectors' payloads carry.
 */
public final class Constants {
  /** No text event has been timed yet. */
  public static final long UNSET_TIME = -1L;

  // Text input events, also the keys of the flags sent in a text payload's details.
  public static final String TYPED = "ty";
  public static final String PASTED = "pa";
  public static final String AUTOFILLED = "af";
  public static final String PENDING = "pe";
  public static final String STARTED = "st";
  public static final String DELETED = "de";

  // Keys of a text payload's entry.
  public static final String KEY_VALUES = "v";
  public static final String KEY_DETAILS = "d";
  public static final String KEY_NAME = "n";

  public static final String ERROR_MESSAGE = "magnessdk: the payload could not be built";

  /**
   * Private constructor, so the class only groups constants and is never instantiated.
   */
  private Constants() {
  }
}
