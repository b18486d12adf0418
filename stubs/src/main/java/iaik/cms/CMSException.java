// Small replacement for the unavailable vendor class, backed by the JDK.
package iaik.cms;

/** Thrown when a CMS structure cannot be built, parsed or processed. */
public class CMSException extends Exception {

  private static final long serialVersionUID = 1L;

  public CMSException(String message) {
    super(message);
  }
}
