// Small replacement for the unavailable vendor class, backed by the JDK.
package iaik.cms;

import java.security.SignatureException;

/** The content digest does not match the one the signer signed. */
public class InvalidContentHashException extends SignatureException {

  private static final long serialVersionUID = 1L;

  public InvalidContentHashException(String message) {
    super(message);
  }
}
