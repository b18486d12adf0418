// Small replacement for the unavailable vendor class, backed by the JDK.
package iaik.smime.ess;

/** An Enhanced Security Services (RFC 2634) rule is broken. */
public class ESSException extends Exception {

  private static final long serialVersionUID = 1L;

  public ESSException(String message) {
    super(message);
  }
}
