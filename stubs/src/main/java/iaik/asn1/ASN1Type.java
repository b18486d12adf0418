// Small replacement for the unavailable vendor class, backed by BouncyCastle/JDK.
package iaik.asn1;

/** A type that converts to and from an ASN.1 object. */
public interface ASN1Type {

  ASN1Object toASN1Object() throws CodingException;

  void decode(ASN1Object obj) throws CodingException;
}
