// Small replacement for the unavailable vendor class, backed by BouncyCastle.
package iaik.smime.ess;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.DERSequence;

import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.ObjectID;
import iaik.asn1.structures.Attribute;

/** SigningCertificate ::= SEQUENCE { certs SEQUENCE OF ESSCertID, policies ... OPTIONAL } (RFC 2634). */
public class SigningCertificate extends EssValue {

  public static final ObjectID oid = ObjectID.signingCertificate;

  static {
    Attribute.register(oid, SigningCertificate.class);
  }

  public SigningCertificate() {
  }

  public SigningCertificate(ASN1Object obj) throws CodingException {
    decode(obj);
  }

  public SigningCertificate(ESSCertID[] certIds) {
    ASN1EncodableVector certs = new ASN1EncodableVector();
    for (ESSCertID id : certIds) {
      certs.add(id.toBC());
    }
    set(new DERSequence(new DERSequence(certs)));
  }

  void check(byte[] der) {
    org.bouncycastle.asn1.ess.SigningCertificate.getInstance(der);
  }

  public ObjectID getAttributeType() {
    return oid;
  }

  /** Without a checked exception: the value is built from its own DER, which always decodes. */
  public ASN1Object toASN1Object() {
    try {
      return super.toASN1Object();
    } catch (CodingException e) {
      throw new IllegalStateException(e);
    }
  }
}
