// Small replacement for the unavailable vendor class, backed by BouncyCastle.
package iaik.tsa.asn1;

import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.cmp.PKIStatus;

/** Status, failure reason and text of a time-stamp response. */
public class PKIStatusInfo {

  private final iaik.tsa.asn1.PKIStatus status;
  private PKIFailureInfo failureInfo;
  private PKIFreeText freeText;

  public PKIStatusInfo(iaik.tsa.asn1.PKIStatus status) {
    this.status = status;
  }

  public void setPKIFailureInfo(PKIFailureInfo failureInfo) {
    this.failureInfo = failureInfo;
  }

  public void setPKIFreeText(PKIFreeText freeText) {
    this.freeText = freeText;
  }

  org.bouncycastle.asn1.cmp.PKIStatusInfo bc() {
    int bits = failureInfo == null ? 0 : failureInfo.bits;
    return new org.bouncycastle.asn1.cmp.PKIStatusInfo(PKIStatus.getInstance(new ASN1Integer(status.status)),
        freeText == null ? null : new org.bouncycastle.asn1.cmp.PKIFreeText(freeText.text),
        bits == 0 ? null : new org.bouncycastle.asn1.cmp.PKIFailureInfo(bits));
  }
}
