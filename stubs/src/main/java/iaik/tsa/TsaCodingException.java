// Small replacement for the unavailable vendor class, backed by the JDK.
package iaik.tsa;

public class TsaCodingException extends TsaException {

  public TsaCodingException(String message) {
    super(message);
  }
}
