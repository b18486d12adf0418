// Small replacement for the unavailable vendor class, backed by BouncyCastle.
package iaik.cms;

import java.io.IOException;

import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.cms.SignerIdentifier;
import org.bouncycastle.asn1.x500.X500Name;

import iaik.x509.X509Certificate;

/** IssuerAndSerialNumber ::= SEQUENCE { issuer Name, serialNumber CertificateSerialNumber }. */
public class IssuerAndSerialNumber extends CertificateIdentifier {

  final org.bouncycastle.asn1.cms.IssuerAndSerialNumber value;

  /** Identifies the given certificate by its issuer and serial number. */
  public IssuerAndSerialNumber(X509Certificate cert) {
    this(new org.bouncycastle.asn1.cms.IssuerAndSerialNumber(
        X500Name.getInstance(cert.getIssuerX500Principal().getEncoded()), cert.getSerialNumber()));
  }

  IssuerAndSerialNumber(org.bouncycastle.asn1.cms.IssuerAndSerialNumber value) {
    this.value = value;
  }

  public boolean identifiesCert(X509Certificate cert) {
    return cert != null && value.getSerialNumber().hasValue(cert.getSerialNumber())
        && value.getName().equals(X500Name.getInstance(cert.getIssuerX500Principal().getEncoded()));
  }

  /** @return the DER encoding */
  public byte[] getEncoded() {
    try {
      return value.getEncoded(ASN1Encoding.DER);
    } catch (IOException e) {
      throw new IllegalStateException(e);
    }
  }

  SignerIdentifier toSignerIdentifier() {
    return new SignerIdentifier(value);
  }

  public String toString() {
    return value.getName() + " #" + value.getSerialNumber().getValue();
  }
}
