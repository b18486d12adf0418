// Small replacement for the unavailable vendor class, backed by BouncyCastle.
package iaik.smime.ess;

import org.bouncycastle.asn1.x509.IssuerSerial;

import iaik.cms.IssuerAndSerialNumber;

/** IssuerSerial ::= SEQUENCE { issuer GeneralNames, serialNumber CertificateSerialNumber } (RFC 2634). */
public class ESSIssuerSerial {

  final IssuerSerial value;

  public ESSIssuerSerial(IssuerAndSerialNumber issuerAndSerialNumber) {
    org.bouncycastle.asn1.cms.IssuerAndSerialNumber ias =
        org.bouncycastle.asn1.cms.IssuerAndSerialNumber.getInstance(issuerAndSerialNumber.getEncoded());
    value = new IssuerSerial(ias.getName(), ias.getSerialNumber().getValue());
  }
}
