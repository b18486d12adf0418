// Small replacement for the unavailable vendor class, backed by BouncyCastle.
package iaik.smime.ess;

import org.bouncycastle.asn1.ASN1Sequence;

import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.ObjectID;

/** MLExpansionHistory attribute value (RFC 2634), a SEQUENCE OF MLData. */
public class MLExpansionHistory extends EssValue {

  public static final ObjectID oid = new ObjectID("1.2.840.113549.1.9.16.2.3", "MLExpansionHistory");

  public MLExpansionHistory(ASN1Object obj) throws CodingException {
    decode(obj);
  }

  void check(byte[] der) {
    ASN1Sequence.getInstance(der);
  }

  public ObjectID getAttributeType() {
    return oid;
  }
}
