// Small replacement for the unavailable vendor class, backed by the JDK.
package iaik.pkcs;

public class PKCSParsingException extends PKCSException {

  public PKCSParsingException(String message) {
    super(message);
  }
}
