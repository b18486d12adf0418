// Small replacement for the unavailable vendor class, backed by the JDK.
package iaik.tsa.connections;

import iaik.tsa.TsaException;

/** The peer sent data that is not a well-formed time-stamp message. */
public class TsaFormatException extends TsaException {

  public TsaFormatException(String message) {
    super(message);
  }
}
