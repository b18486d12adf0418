// Small replacement for the unavailable vendor class, backed by BouncyCastle/JDK.
package iaik.asn1;

import org.bouncycastle.asn1.ASN1Primitive;

/** Base of all ASN.1 values; each one maps to a BouncyCastle primitive for DER coding. */
public abstract class ASN1Object {

  ASN1Object() {
  }

  /** @return the BouncyCastle form of this value */
  abstract ASN1Primitive toPrimitive() throws CodingException;

  /** @return the Java value carried by this object */
  public abstract Object getValue();

  /** @return the component at the given index of a constructed value */
  public ASN1Object getComponentAt(int index) throws CodingException {
    throw new CodingException("not a constructed type: " + getClass().getName());
  }

  /** @return the number of components of a constructed value */
  public int countComponents() throws CodingException {
    throw new CodingException("not a constructed type: " + getClass().getName());
  }

  public String toString() {
    try {
      return toPrimitive().toString();
    } catch (CodingException e) {
      return super.toString();
    }
  }
}
