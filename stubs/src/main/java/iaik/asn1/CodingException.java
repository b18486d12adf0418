// Small replacement for the unavailable vendor class, backed by BouncyCastle/JDK.
package iaik.asn1;

/** Thrown when an ASN.1 object cannot be encoded or decoded. */
public class CodingException extends Exception {

  private static final long serialVersionUID = 1L;

  public CodingException(String message) {
    super(message);
  }

  public CodingException(String message, Throwable cause) {
    super(message, cause);
  }
}
