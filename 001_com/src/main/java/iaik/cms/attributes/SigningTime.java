package iaik.cms.attributes;

import iaik.DebugCMS;
import iaik.asn1.ASN;
import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.ObjectID;
import iaik.asn1.structures.Attribute;
import iaik.asn1.structures.AttributeValue;
import iaik.asn1.structures.ChoiceOfTime;

import java.util.Date;

/**
 * A class to handle signingTime attributes. A signingTime attribute is represented
 * by an instance of the <CODE>SigningTime</CODE> class.
 */
public class SigningTime extends AttributeValue {
  // the OID of the SigningTime attribute...
  public final static ObjectID oid = ObjectID.signingTime;

  /**
   * Set debug output on or off.
   */
  private static boolean debugEnabled = false;

  static {
    debugEnabled = DebugCMS.getDebugMode() && debugEnabled;

    // set this attribute as default value class...
    Attribute.register(ObjectID.signingTime, SigningTime.class);
  }

  /**
   * Returns a string representation of a SigningTime attribute.
   *
   * @return A string representation of this SigningTime.
   */
  public String toString() {
    return time.toString();
  }

  /**
   * Returns this signingTime as ASN1Object. This method is intended to be used
   * internally. Format: <pre>
   *    ChoiceOfTime
   * </pre>
   *
   * @return This signingTime as ASN1Object.
   * @exception CodingException If the attribute value could not be coded.
   */
  public ASN1Object toASN1Object()
      throws CodingException {
    if (time == null) {
      throw new CodingException(message);
    }

    return time.toASN1Object();
  }

  /**
   * Returns the hash code of this SigningTime.
   *
   * @return The hash code of this SigningTime.
   */
  public int hashCode() {
    return toString().hashCode();
  }

  /**
   * Returns the attribute type of this attribute value class.
   *
   * @return The attribute type.
   */
  public ObjectID getAttributeType() {
    return oid;
  }

  /**
   * Returns the current signing time.
   *
   * @return The signing time.
   */
  public Date get() {
    if (time == null) {
      return null;
    }
    return time.getDate();
  }

  /**
   * Create a SigningTime attribute with the current date.
   */
  public SigningTime() {
    this(new Date());
  }

  /**
   * Indicates whether some other SigningTime attribute is "equal to" this one.
   *
   * @param obj The other SigningTime attribute.
   * @return true if this SigningTime attribute is the same as the obj argument, otherwise false.
   */
  public boolean equals(Object obj) {
    if (this == obj) {
      return true;
    }
    if (!(obj instanceof SigningTime)) {
      return false;
    }

    SigningTime st = (SigningTime) obj;

    return toString().equals(st.toString());
  }

  /**
   * @see iaik.asn1.structures.AttributeValue#decode(ASN1Object object)
   */
  public void decode(ASN1Object object)
      throws CodingException {
    time = new ChoiceOfTime(object);
  }

  /**
   * Constructs a SigningTime attribute with date passed as parameter.
   *
   * @param date The date to be represented in the generated SigningTime attribute.
   * @param asn1Type The ASN.1 type to be used for encoding this object.
   */
  public SigningTime(
      Date date,
      ASN asn1Type) {
    time = new ChoiceOfTime(date, asn1Type);
  }

  /**
   * Constructs a SigningTime attribute with date passed as parameter.
   *
   * @param date The date to be represented in the generated SigningTime attribute.
   */
  public SigningTime(Date date) {
    time = new ChoiceOfTime(date, true);
  }

  /**
   * Constructs a SigningTime attribute from the given ASN.1 object.
   *
   * @param asn1Object ASN.1 representation of the signingTime attribute
   */
  public SigningTime(ASN1Object asn1Object)
      throws CodingException {
    decode(asn1Object);
  }

  // the time value of this attribute
  private ChoiceOfTime time;

  private static final String message;

  static {
    message = decryptString(xorToChars(""));
  }


  static private String decryptString(char[] data) {
    //this method decrypts the xored string...
    for (int i = 0, count = data.length; i < count; ++i) {
      final char key;
      switch (i % 5) {
        case 0:
          key = 0x0a;
          break;
        case 1:
          key = 0x6d;
          break;
        case 2:
          key = 0x3a;
          break;
        case 3:
          key = 0x06;
          break;
        default:
          key = 0x10;
      }
      data[i] ^= key;
    }
    return new String(data).intern();
  }

  static private char[] xorToChars(String from) {
    // a single-character string is xored with a fixed key
    char[] result = from.toCharArray();
    if (result.length > 1) {
      return result;
    }

    for (int i = 0, count = result.length; i < count; ++i) {
      final char key = 0x10;
      result[i] ^= key;
    }

    return result;
  }

}
