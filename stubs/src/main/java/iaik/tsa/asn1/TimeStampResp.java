// Small replacement for the unavailable vendor class, backed by BouncyCastle.
package iaik.tsa.asn1;

import java.io.IOException;

import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.cms.ContentInfo;

import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.DerCoder;
import iaik.cms.CMSException;

/** RFC 3161 TimeStampResp: a status and, when granted, the token. */
public class TimeStampResp {

  private PKIStatusInfo statusInfo;
  private TimeStampToken token;
  private org.bouncycastle.asn1.tsp.TimeStampResp decoded;

  public TimeStampResp(PKIStatusInfo statusInfo) {
    this.statusInfo = statusInfo;
  }

  public TimeStampResp(ASN1Object obj) throws CodingException {
    try {
      decoded = org.bouncycastle.asn1.tsp.TimeStampResp.getInstance(DerCoder.encode(obj));
    } catch (RuntimeException e) {
      throw new CodingException("not a TimeStampResp: " + e.getMessage(), e);
    }
  }

  public void setTimeStampToken(TimeStampToken token) {
    this.token = token;
  }

  public byte[] getEncoded() throws CMSException {
    try {
      return (decoded != null ? decoded : new org.bouncycastle.asn1.tsp.TimeStampResp(statusInfo.bc(),
          token == null ? null : ContentInfo.getInstance(token.getEncoded()))).getEncoded(ASN1Encoding.DER);
    } catch (IOException e) {
      throw new CMSException(e.getMessage());
    }
  }
}
