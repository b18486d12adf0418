// Small replacement for the unavailable vendor class, backed by BouncyCastle.
package iaik.smime.ess;

import java.io.IOException;
import java.util.Arrays;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Encoding;

import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.DerCoder;
import iaik.asn1.structures.AttributeValue;

/** An ESS attribute value kept in DER; values are equal when their encodings are. */
abstract class EssValue extends AttributeValue {

  private byte[] der;

  /** Checks the encoding has this value's structure. */
  abstract void check(byte[] der) throws IllegalArgumentException;

  void set(ASN1Encodable value) {
    try {
      der = value.toASN1Primitive().getEncoded(ASN1Encoding.DER);
    } catch (IOException e) {
      throw new IllegalStateException(e);
    }
  }

  public void decode(ASN1Object obj) throws CodingException {
    try {
      byte[] encoded = DerCoder.encode(obj);
      check(encoded);
      der = encoded;
    } catch (IllegalArgumentException e) {
      throw new CodingException("not a " + getClass().getSimpleName() + ": " + e.getMessage(), e);
    }
  }

  public ASN1Object toASN1Object() throws CodingException {
    return DerCoder.decode(der);
  }

  public boolean equals(Object obj) {
    return obj != null && obj.getClass() == getClass() && Arrays.equals(der, ((EssValue) obj).der);
  }

  public int hashCode() {
    return Arrays.hashCode(der);
  }
}
