// Small replacement for the unavailable vendor class, backed by the JDK.
package iaik.tsa.time;

import iaik.tsa.TsaException;

public class TsaTimeNotAvailableException extends TsaException {

  public TsaTimeNotAvailableException(String message) {
    super(message);
  }
}
