// Small replacement for the unavailable vendor class, backed by the JDK.
package iaik.tsa;

public class TsaUnacceptedExtensionsException extends TsaException {

  public TsaUnacceptedExtensionsException(String message) {
    super(message);
  }
}
