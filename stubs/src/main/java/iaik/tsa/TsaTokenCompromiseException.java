// Small replacement for the unavailable vendor class, backed by the JDK.
package iaik.tsa;

public class TsaTokenCompromiseException extends TsaException {

  public TsaTokenCompromiseException(String message) {
    super(message);
  }
}
