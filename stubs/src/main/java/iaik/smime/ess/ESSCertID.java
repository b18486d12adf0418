// Small replacement for the unavailable vendor class, backed by BouncyCastle.
package iaik.smime.ess;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/** ESSCertID ::= SEQUENCE { certHash OCTET STRING (SHA-1), issuerSerial IssuerSerial OPTIONAL } (RFC 2634). */
public class ESSCertID {

  private byte[] certHash;
  private ESSIssuerSerial issuerSerial;

  public ESSCertID() {
  }

  /** Sets the hash to the SHA-1 digest of the given DER certificate. */
  public void calculateCertHash(byte[] encodedCertificate) throws NoSuchAlgorithmException {
    certHash = MessageDigest.getInstance("SHA-1").digest(encodedCertificate);
  }

  public void setIssuerSerial(ESSIssuerSerial issuerSerial) {
    this.issuerSerial = issuerSerial;
  }

  org.bouncycastle.asn1.ess.ESSCertID toBC() {
    if (certHash == null) {
      throw new IllegalStateException("certificate hash not calculated");
    }
    return new org.bouncycastle.asn1.ess.ESSCertID(certHash, issuerSerial == null ? null : issuerSerial.value);
  }
}
