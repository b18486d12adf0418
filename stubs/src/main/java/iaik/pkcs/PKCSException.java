// Small replacement for the unavailable vendor class, backed by the JDK.
package iaik.pkcs;

public class PKCSException extends Exception {

  public PKCSException(String message) {
    super(message);
  }
}
