// Small replacement for the unavailable vendor class, backed by the JDK.
package iaik.xml.crypto.xades.timestamp;

/** Thrown when data cannot be time-stamped. */
public class TimeStampException extends Exception {

  public TimeStampException(String message) {
    super(message);
  }
}
