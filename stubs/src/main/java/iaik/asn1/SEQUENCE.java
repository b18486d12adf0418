// Small replacement for the unavailable vendor class, backed by BouncyCastle/JDK.
package iaik.asn1;

import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.DERSequence;

/** ASN.1 SEQUENCE. */
public class SEQUENCE extends ConstructedType {

  public SEQUENCE() {
  }

  ASN1Primitive toPrimitive() throws CodingException {
    return new DERSequence(toVector());
  }
}
