// Small replacement for the unavailable vendor class, backed by BouncyCastle/JDK.
package iaik.asn1;

import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.DERSet;

/** ASN.1 SET (DER sorts the components). */
public class SET extends ConstructedType {

  public SET() {
  }

  ASN1Primitive toPrimitive() throws CodingException {
    return new DERSet(toVector());
  }
}
