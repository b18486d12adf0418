/*
 * Holds a message-digest attribute value as a byte array: it is set directly or decoded from an
 * ASN.1 object's value, encoded back as an OCTET_STRING, and compared and hashed by content rather
 * than by array identity. Loading the class registers it with Attribute for the messageDigest OID.
 */
package iaik.cms.attributes;

import iaik.DebugCMS;
import iaik.asn1.ASN1Object;
import iaik.asn1.OCTET_STRING;
import iaik.asn1.ObjectID;
import iaik.asn1.structures.Attribute;
import iaik.asn1.structures.AttributeValue;
import iaik.utils.CryptoUtils;
import iaik.utils.Util;

/**
 * message-digest attribute.
 *
 * @see iaik.asn1.structures.Attribute
 *
 */
public class CMSMessageDigest extends AttributeValue
{
  /** the message digest */
  private byte[] digest;

  /** The OID of the message digest attribute that could be used in the getType method of the AttributeValue class */
  public static final ObjectID oid;

  static
  {
        Attribute.register(ObjectID.messageDigest, CMSMessageDigest.class);
        oid=ObjectID.messageDigest;
  }


  public String toString() {
    return Util.toString(digest);
  }

  public ASN1Object toASN1Object()
  {
    return new OCTET_STRING(digest);
  }

  public int hashCode()
  {
    return Util.calculateHashCode(digest);
  }

  public byte[] getDigest()
  {
    return digest;
  }

  public ObjectID getAttributeType()
  {
    return oid;
  }

  public boolean equals(Object obj)
  {
    if (this==obj)
      return true;
    if (!(obj instanceof CMSMessageDigest))
      return false;
    CMSMessageDigest other=(CMSMessageDigest)obj;
    // Two null digests are equal; a null and a non-null digest never are; otherwise the bytes are
    // compared.
    if (digest!=null)
      return (other.digest==null)?false:CryptoUtils.equalsBlock(digest,other.digest);
    else
      return (other.digest==null);
  }

  public void decode(ASN1Object obj)
  {
    // Requires an object whose value is a byte array, such as an OCTET_STRING; any other value
    // type makes the cast throw.
    this.digest = (byte[])obj.getValue();
  }

  public CMSMessageDigest(byte[] digest)
  {
    this();
    this.digest=digest;
  }

  public CMSMessageDigest(ASN1Object obj)
  {
    this();
    this.decode(obj);
  }

  public CMSMessageDigest() {
  }

  private static boolean debugMode = DebugCMS.getDebugMode() && CMSMessageDigest.debugMode;
}
