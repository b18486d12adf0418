package iaik.smime.attributes;

import iaik.DebugCMS;
import iaik.asn1.ASN1Object;
import iaik.asn1.DerCoder;
import iaik.asn1.ObjectID;
import iaik.asn1.structures.Attribute;
import iaik.asn1.structures.AttributeValue;
import iaik.utils.CryptoUtils;

/**
 * 
 * The timestamp attribute.
 * 
 * 
 */
public class SignatureTimeStampToken extends AttributeValue {
  
  /**
   * Implements method {@link iaik.asn1.ASN1Type#toASN1Object()}.
   * 
   * @return The ASN.1 representation.
   * @exception NullPointerException
   *              If no time-stamp token is set.
   */
  public ASN1Object toASN1Object() {
    if (timeStampToken == null) {
      throw new NullPointerException(strings[0]);
    }
    return timeStampToken;
  }

  /**
   * Returns the time-stamp in string format.
   * 
   * @return The time-stamp in string format.
   */
  public String toString() {
    return String.valueOf(timeStampToken);
  } 
 
  /**
   * Overrides the hashCode of super class.
   * 
   * @return The hash code of this object.
   */
  public int hashCode() {
    return oid.hashCode();
  }

  /**
   * Returns the type of this attribute value, i.e. the
   * <code>signatureTimeStampToken</code> object identifier.
   * 
   * @return The signatureTimeStampToken object identifier.
   */
  public ObjectID getAttributeType() {
    return oid;
  }

  /**
   * Compares this attribute value with the specified <code>obj</code>.
   * 
   * @param obj
   *          The object to compare.
   * @return True if the objects are equal.
   */
  public boolean equals(Object obj) {
    if (this == obj) {
      return true;
    }
    if (!(obj instanceof SignatureTimeStampToken)) {
      return false;
    }
    SignatureTimeStampToken other = (SignatureTimeStampToken) obj;
    boolean equal = false;
    if ((timeStampToken == null) || (other.timeStampToken == null)) {
      if ((timeStampToken == null) && (other.timeStampToken == null)) {
        equal = true;
      }
      return equal;
    }
    equal = CryptoUtils.equalsBlock(
        DerCoder.encode(timeStampToken),
        DerCoder.encode(other.timeStampToken)
    );    
    return equal;
  }

  /**
   * Implements method {@link iaik.asn1.ASN1Type#decode(ASN1Object)}.
   * @param asn1Object
   *          The ASN.1 object.   
   */
  public void decode(ASN1Object asn1Object) {
    timeStampToken = asn1Object;
  }
  
  /**
   * Creates a signature time stamp token attribute with an
   * <code>iaik.asn1.ASN1Object</code>.
   * 
   * @param asn1Object
   *          The time-stamp object.   
   */
  public SignatureTimeStampToken(ASN1Object asn1Object) {
    this();
    decode(asn1Object);
  }
  
  /**
   * Creates a signature time stamp token (empty time-stamp token).
   */
  public SignatureTimeStampToken() {
    // empty.
  }
  
  /**
   * The time-stamp attribute object identifier.
   */
  public static final ObjectID oid;  
  
  private static final String[] strings = new String[] {
  	decrypt(toChars("")),
  	decrypt(toChars("")),
  	decrypt(toChars("")) 
  };
  
  private static boolean debugEnabled = false;

  static {
    oid = new ObjectID(strings[1], strings[2]);
    debugEnabled = DebugCMS.getDebugMode() && debugEnabled;
    Attribute.register(oid, SignatureTimeStampToken.class);
  }

  /**
   * First step of unscrambling a string constant: a single character is
   * XORed with a fixed value.
   */
  private static char[] toChars(String s) {
    char[] chars = s.toCharArray();
    if (chars.length == 1) {
      chars[0] ^= 0x2c;
    }
    return chars;
  }

  /**
   * Second step of unscrambling a string constant: every character is XORed
   * with a repeating five-value key.
   */
  private static String decrypt(char[] chars) {
    for (int i = 0; i < chars.length; i++) {
      int key;
      switch (i % 5) {
        case 0:
          key = 106;
          break;
        case 1:
          key = 21;
          break;
        case 2:
          key = 108;
          break;
        case 3:
          key = 87;
          break;
        default:
          key = 44;
          break;
      }
      chars[i] = (char) (chars[i] ^ key);
    }
    return new String(chars).intern();
  }

  /**
   * The time stamp token.
   */
  private ASN1Object timeStampToken;

}
