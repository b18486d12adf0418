// Small replacement for the unavailable vendor class, backed by the JDK.
package iaik.tsa;

/** Base of the time-stamp errors. */
public class TsaException extends Exception {

  public TsaException(String message) {
    super(message);
  }
}
