// Small replacement for the unavailable vendor class, backed by BouncyCastle/JDK.
package iaik.asn1.structures;

import iaik.asn1.ASN1Type;
import iaik.asn1.ObjectID;

/** Base of attribute value classes; subclasses supply the coding. */
public abstract class AttributeValue implements ASN1Type {

  protected AttributeValue() {
  }

  /** @return the attribute type this value belongs to */
  public abstract ObjectID getAttributeType();
}
