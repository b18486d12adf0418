// Small replacement for the unavailable vendor class, backed by BouncyCastle/JDK.
package iaik.asn1;

import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.DEROctetString;

/** ASN.1 OCTET STRING. */
public class OCTET_STRING extends ASN1Object {

  private final byte[] value;

  public OCTET_STRING(byte[] value) {
    this.value = value;
  }

  ASN1Primitive toPrimitive() throws CodingException {
    if (value == null) {
      throw new CodingException("OCTET STRING without value");
    }
    return new DEROctetString(value);
  }

  /** @return the octets */
  public Object getValue() {
    return value;
  }
}
