// Small replacement for the unavailable vendor class, backed by BouncyCastle/JDK.
package iaik.asn1;

import java.io.IOException;
import java.util.Enumeration;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1Set;

/** DER encoder/decoder on top of BouncyCastle's ASN.1 classes. */
public final class DerCoder {

  private DerCoder() {
  }

  /**
   * DER-encodes the given object.
   *
   * @throws IllegalArgumentException if the object cannot be encoded
   */
  public static byte[] encode(ASN1Object obj) {
    try {
      return obj.toPrimitive().getEncoded(ASN1Encoding.DER);
    } catch (CodingException | IOException e) {
      throw new IllegalArgumentException("cannot DER-encode: " + e.getMessage(), e);
    }
  }

  /** Decodes DER (or BER) bytes. */
  public static ASN1Object decode(byte[] encoded) throws CodingException {
    try {
      return fromPrimitive(ASN1Primitive.fromByteArray(encoded));
    } catch (IOException | RuntimeException e) {
      throw new CodingException("cannot decode: " + e.getMessage(), e);
    }
  }

  /**
   * Only OIDs, OCTET STRINGs, SEQUENCEs and SETs get classes here; any other type comes back as
   * OtherType, whereas IAIK's DerCoder gives its own class, such as INTEGER, for each universal
   * type.
   */
  static ASN1Object fromPrimitive(ASN1Primitive p) {
    if (p instanceof ASN1ObjectIdentifier) {
      return new ObjectID(((ASN1ObjectIdentifier) p).getId());
    }
    if (p instanceof ASN1OctetString) {
      return new OCTET_STRING(((ASN1OctetString) p).getOctets());
    }
    if (p instanceof ASN1Sequence) {
      return fill(new SEQUENCE(), ((ASN1Sequence) p).getObjects());
    }
    if (p instanceof ASN1Set) {
      return fill(new SET(), ((ASN1Set) p).getObjects());
    }
    return new OtherType(p);
  }

  private static ConstructedType fill(ConstructedType c, Enumeration<?> e) {
    while (e.hasMoreElements()) {
      c.addComponent(fromPrimitive(((ASN1Encodable) e.nextElement()).toASN1Primitive()));
    }
    return c;
  }
}
