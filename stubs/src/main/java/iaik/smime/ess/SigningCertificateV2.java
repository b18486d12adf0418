// Small replacement for the unavailable vendor class, backed by BouncyCastle.
package iaik.smime.ess;

import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.ObjectID;
import iaik.asn1.structures.Attribute;

/** SigningCertificateV2 ::= SEQUENCE { certs SEQUENCE OF ESSCertIDv2, policies ... OPTIONAL } (RFC 5035). */
public class SigningCertificateV2 extends EssValue {

  public static final ObjectID oid = new ObjectID("1.2.840.113549.1.9.16.2.47", "SigningCertificateV2");

  static {
    Attribute.register(oid, SigningCertificateV2.class);
  }

  public SigningCertificateV2() {
  }

  public SigningCertificateV2(ASN1Object obj) throws CodingException {
    decode(obj);
  }

  void check(byte[] der) {
    org.bouncycastle.asn1.ess.SigningCertificateV2.getInstance(der);
  }

  public ObjectID getAttributeType() {
    return oid;
  }
}
