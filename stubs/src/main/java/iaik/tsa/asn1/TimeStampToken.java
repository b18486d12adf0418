// Small replacement for the unavailable vendor class, backed by BouncyCastle.
package iaik.tsa.asn1;

import iaik.cms.CMSException;
import iaik.cms.SignedData;

/** A time-stamp token: a CMS SignedData holding a TSTInfo. */
public class TimeStampToken {

  private final SignedData signedData;

  public TimeStampToken(SignedData signedData) {
    this.signedData = signedData;
  }

  /** @return the DER ContentInfo of the signed data */
  byte[] getEncoded() throws CMSException {
    return signedData.getEncoded();
  }
}
