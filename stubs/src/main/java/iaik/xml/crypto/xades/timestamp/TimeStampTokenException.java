// Small replacement for the unavailable vendor class, backed by the JDK.
package iaik.xml.crypto.xades.timestamp;

/** Thrown when a time-stamp token is missing or malformed. */
public class TimeStampTokenException extends Exception {

  public TimeStampTokenException(String message) {
    super(message);
  }
}
