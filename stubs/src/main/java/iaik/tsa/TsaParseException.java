// Small replacement for the unavailable vendor class, backed by the JDK.
package iaik.tsa;

public class TsaParseException extends TsaException {

  public TsaParseException(String message) {
    super(message);
  }
}
