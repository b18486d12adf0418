// Small replacement for the unavailable vendor class, backed by the JDK.
package iaik.tsa;

public class TsaUnacceptedPolicyException extends TsaException {

  public TsaUnacceptedPolicyException(String message) {
    super(message);
  }
}
