package iaik.cms.attributes;

import iaik.DebugCMS;
import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.ObjectID;
import iaik.asn1.structures.Attribute;
import iaik.asn1.structures.AttributeValue;

/**
 * Content type attribute.
 * <PRE>
 * ContentType :: = OBJECT IDENTIFIER
 * </PRE>
 *
 * @see iaik.asn1.structures.Attribute
 *
 */
public class CMSContentType extends AttributeValue
{
  /** the OID of the content type */
  private ObjectID value;

  /** The OID of the content type attribute that could be used in the getType method of the AttributeValue class */
  public static final ObjectID oid;

  static
  {
        debugMode = DebugCMS.getDebugMode() && CMSContentType.debugMode;
        Attribute.register(ObjectID.contentType, CMSContentType.class);
        oid=ObjectID.contentType;
  }

  public String toString() {
    return String.valueOf(value);
  }

  /**
   * @return the ASN.1 encoded form of this object.
   * @throws CodingException if this object could not be encoded or the value is null
   */
  public ASN1Object toASN1Object() throws CodingException
  {
    if (value != null) {
      return value;
    }
    else {
       throw new CodingException(nullValueMessage);
    }
  }

  /**
   * Hash code as it comes from wrapped value.
   *
   * @return the internal hashcode of this element
   */
  public int hashCode() {
    return value.hashCode();
  }

  /**
   * @return the OID of the attribute.
   */
  public ObjectID getAttributeType()
  {
    return oid;
  }

  /**
   * Get the actual value stored in this attribute.
   * @return this attribute's value
   */
  public ObjectID get()
  {
    return value;
  }

  /**
   * Compares two instances of this class for equality.
   *
   * @param obj the object to compare with
   * @return true if the given instance equals the underlying instance
   */
  public boolean equals(Object obj)
  {
    if (this==obj)
      return true;
    if (!(obj instanceof CMSContentType))
      return false;
    CMSContentType other=(CMSContentType)obj;
    if (value != null)
      return (other.value == null) ? false : value.equals(other.value);
    else
      return (other.value == null);
  }

  public void decode(ASN1Object obj)
  {
    this.value = (ObjectID)obj;
  }

  private static final String nullValueMessage = unscramble(toKeyedChars(""));
  public CMSContentType(ObjectID oidValue)
  {
    this();
    this.value=oidValue;
  }

  public CMSContentType(ASN1Object obj)
  {
    this();
    this.decode(obj);
  }

  public CMSContentType() {
  }


 /** Turns the string into chars; a single char is masked with the fixed key. */
 private static char[] toKeyedChars(String text) {
     char[] chars=text.toCharArray();
     int length=chars.length;
     if (length==0 || length>=2) return chars;
     chars[0]^=117;
     return chars;
 }

 /** Unmasks every char with the cyclic five-part key and interns the result. */
 private static String unscramble(char[] chars) {
   int length=chars.length;
   int index=0;
   while (index<length) {
     chars[index]=(char)(chars[index]^(index%5==0?27:index%5==1?92:index%5==2?37:index%5==3?122:117));
     index++;
   }
   return new String(chars).intern();
 }
  private static boolean debugMode;
}
