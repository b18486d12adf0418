// Small replacement for the unavailable vendor class, backed by the JDK.
package iaik.cms;

/** Unchecked CMS failure, e.g. a digest asked for before the content was processed. */
public class CMSRuntimeException extends RuntimeException {

  private static final long serialVersionUID = 1L;

  public CMSRuntimeException(String message) {
    super(message);
  }
}
