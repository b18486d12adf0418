// Small replacement for the unavailable vendor class, backed by BouncyCastle/JDK.
package iaik.asn1;

import java.lang.reflect.Array;

/** ASN.1 type tags and SEQUENCE OF helpers. */
public final class ASN {

  public static final ASN UTCTime = new ASN(23, "UTCTime");
  public static final ASN GeneralizedTime = new ASN(24, "GeneralizedTime");

  private final int tag;
  private final String name;

  private ASN(int tag, String name) {
    this.tag = tag;
    this.name = name;
  }

  /** @return the universal tag number */
  public int getTag() {
    return tag;
  }

  public String toString() {
    return name;
  }

  /** Builds a SEQUENCE OF from the given values. */
  public static SEQUENCE createSequenceOf(ASN1Type[] values) throws CodingException {
    SEQUENCE seq = new SEQUENCE();
    if (values != null) {
      for (ASN1Type v : values) {
        seq.addComponent(v.toASN1Object());
      }
    }
    return seq;
  }

  /** Builds a SET OF from the given values; its DER encoding always sorts them, so sort may be either. */
  public static SET createSetOf(ASN1Type[] values, boolean sort) throws CodingException {
    SET set = new SET();
    for (ASN1Type v : values) {
      set.addComponent(v.toASN1Object());
    }
    return set;
  }

  /**
   * Parses a SEQUENCE OF into an array of the given class; each element is created
   * with the public no-argument constructor and then decoded.
   */
  public static ASN1Type[] parseSequenceOf(ASN1Object obj, Class<?> type) throws CodingException {
    int n = obj.countComponents();
    ASN1Type[] result = (ASN1Type[]) Array.newInstance(type, n);
    for (int i = 0; i < n; i++) {
      ASN1Type element;
      try {
        element = (ASN1Type) type.getConstructor().newInstance();
      } catch (ReflectiveOperationException | ClassCastException e) {
        throw new CodingException("cannot create " + type.getName(), e);
      }
      element.decode(obj.getComponentAt(i));
      result[i] = element;
    }
    return result;
  }
}
