// Small replacement for the unavailable vendor class, backed by BouncyCastle.
package iaik.smime.ess;

import org.bouncycastle.asn1.ASN1Set;

import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.ObjectID;

/** ESSSecurityLabel attribute value (RFC 2634), a SET. */
public class ESSSecurityLabel extends EssValue {

  public static final ObjectID oid = new ObjectID("1.2.840.113549.1.9.16.2.2", "ESSSecurityLabel");

  public ESSSecurityLabel(ASN1Object obj) throws CodingException {
    decode(obj);
  }

  void check(byte[] der) {
    ASN1Set.getInstance(der);
  }

  public ObjectID getAttributeType() {
    return oid;
  }
}
