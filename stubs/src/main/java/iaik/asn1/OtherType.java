// Small replacement for the unavailable vendor class, backed by BouncyCastle/JDK.
package iaik.asn1;

import org.bouncycastle.asn1.ASN1Primitive;

/** Any decoded ASN.1 value without a class of its own here; kept as the BouncyCastle primitive. */
final class OtherType extends ASN1Object {

  private final ASN1Primitive primitive;

  OtherType(ASN1Primitive primitive) {
    this.primitive = primitive;
  }

  ASN1Primitive toPrimitive() {
    return primitive;
  }

  /** @return the BouncyCastle primitive */
  public Object getValue() {
    return primitive;
  }
}
