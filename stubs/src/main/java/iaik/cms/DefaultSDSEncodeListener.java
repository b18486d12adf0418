// Small replacement for the unavailable vendor class, backed by the JDK.
package iaik.cms;

/**
 * Hooks that {@link SignedDataStream#writeTo} calls around computing the signatures; this default does
 * nothing, subclasses may e.g. change the signer infos before or add signature values after.
 */
public class DefaultSDSEncodeListener {

  public DefaultSDSEncodeListener() {
  }

  protected void beforeComputeSignature(SignedDataStream signedDataStream) throws CMSException {
  }

  protected void afterComputeSignature(SignedDataStream signedDataStream) throws CMSException {
  }
}
