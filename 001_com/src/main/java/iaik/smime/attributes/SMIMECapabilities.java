package iaik.smime.attributes;

import iaik.DebugCMS;
import iaik.asn1.ASN;
import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.ObjectID;
import iaik.asn1.structures.Attribute;
import iaik.asn1.structures.AttributeValue;

import java.util.Vector;

/**
 * This class implements S/MIME Capabilities part of attributes.<br>
 * <br>
 * S/MIMECapabilities ::= SEQUENCE OF SMIMECapability<br>
 *
 */
public class SMIMECapabilities extends AttributeValue {
  
  /**
   * The attribute type of this attribute value.
   */
  public static final ObjectID oid;

  /**
   * An array of <code>SMIMECapability</code> objects.
   */
  private SMIMECapability[] capabilities;
  private static final String[] strings = new String[] { 
  	decrypt(toChars("")), 
  	decrypt(toChars("")), 
  	decrypt(toChars("")), 
  	decrypt(toChars("")), 
  	decrypt(toChars("")), 
  	decrypt(toChars("")), 
  	decrypt(toChars("")), 
  	decrypt(toChars("")), 
  	decrypt(toChars("")) };

	
  private static boolean debugEnabled;

  /**
   * Returns the capabilities as string.
   * 
   * @param extended
   *          If true, returns extended string representation.
   * @return The capabilities as string.
   */
  public String toString(boolean extended) {
    StringBuffer retVal = new StringBuffer();
    if (capabilities == null) {
      retVal.append(strings[0]);
      return retVal.toString();
    }
    int count = capabilities.length;
    if (count <= 0) {
      retVal.append(strings[0]);
      return retVal.toString();
    }
    retVal.append(strings[4] + count + strings[1]
        + (count == 1 ? strings[3] : strings[2]));
    for (int i = 0; i < count; i++) {
      if (extended) {
        retVal.append(strings[7] + (i + 1) + strings[5]);
        retVal.append(capabilities[i] + "\n");
      } else {
        if (i > 0) {
          retVal.append(strings[6]);
        }
        retVal.append(capabilities[i].getCapabilityID().getName());
      }
    }
    return retVal.toString();
  }  

  /**
   * Returns the capabilities as string.
   * 
   * @return The capabilities as string.
   */
  public String toString() {
    return toString(false);
  }

  /**
   * Returns the ASN.1 representation of this object:
   * <pre>
   * S/MIMECapabilities ::= SEQUENCE OF SMIMECapability
   * </pre>
   * 
   * @return The ASN.1 representation.
   */
  public ASN1Object toASN1Object() throws CodingException {
    return ASN.createSequenceOf(capabilities);
  }

  /**
   * Overrides the hashCode of super class.
   * 
   * @return The hash code of this object.
   */
  public int hashCode() {
    int hashCode = oid.hashCode();
    if (capabilities == null) {    	
      return hashCode;
    }
    int count = capabilities.length;
    if (count > 0) {      
      hashCode += capabilities[0].hashCode();      
    }    
    return hashCode;
  }

  /**
   * Returns all the capabilities matching the <code>capabilityID</code>
   * specified.
   * 
   * @param capabilityID
   *          The identifier of the capability.
   * @return All the capabilities matching the <code>capabilityID</code>
   *         specified.
   */
  public SMIMECapability[] getCapabilities(ObjectID capabilityID) {
    SMIMECapability[] arrayReturn = null;
    if (capabilities != null) {
      Vector vectorCapabilities = new Vector();
      for (int i = 0; i < capabilities.length; i++) {
        if ((capabilities[i].getCapabilityID()).equals(capabilityID)) {
          vectorCapabilities.addElement(capabilities[i]);
        }
      }
      int capabilitiesSize = vectorCapabilities.size();
      if (capabilitiesSize > 0) {
        arrayReturn = new SMIMECapability[capabilitiesSize];
        vectorCapabilities.copyInto(arrayReturn);
      }
    }
    return arrayReturn;
  }

  /**
   * Returns the set of <code>SMIMECapability</code> objects.
   * 
   * @return The set of <code>SMIMECapability</code> objects.
   */
  public SMIMECapability[] getCapabilities() {
    return capabilities;
  }

  /**
   * Returns the type of this attribute value, i.e. the
   * <code>smimeCapabilities</code> object identifier.
   * 
   * @return The smimeCapabilities object identifier.
   */
  public ObjectID getAttributeType() {
    return oid;
  }

  /**
   * Compares the specified object with the S/MIME capabilities.
   * 
   * @param obj
   *          The object to compare against.
   * @return True if the objects are equal.
   */
  public boolean equals(Object obj) {
    if (this == obj) {
      return true;
    }
    if (!(obj instanceof SMIMECapabilities)) {
      return false;
    }
    SMIMECapabilities other  = (SMIMECapabilities) obj;
    boolean equal = false;
    if ((capabilities == null) 
        || (other.capabilities == null)) {
      if ((capabilities == null) 
          && (other.capabilities == null)) {
        equal = true;
      }
      return equal;
    }
    int thisCapsLen = capabilities.length;
    if (thisCapsLen != other.capabilities.length) {
      return equal;
    }
    equal = true;
    for (int i = 0; i < capabilities.length; i++) {
      if (capabilities[i].equals(other.capabilities[i])) {
        continue;
      }
      equal = false;
      break;
    }
    return equal;
  }

  /**
   * 
   * Implements method {@link iaik.asn1.ASN1Type#decode(ASN1Object)}.
   * 
   * @param asn1Object
   *          The ASN.1 object.
   * @exception CodingException
   *              If the object cannot be parsed.
   */
  public void decode(ASN1Object asn1Object)
      throws CodingException {
    capabilities = (SMIMECapability[]) ASN
        .parseSequenceOf(asn1Object, SMIMECapability.class);
  }

  /**
   * Creates a <code>S/MIMECapabilities</code> object with the specified
   * <code>SMIMECapability</code> objects.
   * 
   * @param capabilities
   *          Set of S/MIME capabilities.
   */
  public SMIMECapabilities(SMIMECapability[] capabilities) {
    this();
    this.capabilities = capabilities;
  }

  /**
   * Creates a SMIME Capabilities object from a ASN.1 encoded object.
   * 
   * @param asn1Object
   *          The ASN.1 object with an SMIMECapabilities object (SEQUENCE OF
   *          SMIMECapability).
   * @exception CodingException
   *              If the object cannot be parsed.
   */
  public SMIMECapabilities(ASN1Object asn1Object)
      throws CodingException {
    this();
    decode(asn1Object);
  }

  /**
   * Creates empty <code>S/MIMECapabilities</code> object. 
   */
  public SMIMECapabilities() {
    // empty.
  }
  
  static {
    oid = ObjectID.smimeCapabilities;
    debugEnabled = DebugCMS.getDebugMode() && debugEnabled;
    Attribute.register(oid, SMIMECapabilities.class);
  }

  /**
   * First step of unscrambling a string constant: a single character is
   * XORed with a fixed value.
   */
  private static char[] toChars(String s) {
    char[] chars = s.toCharArray();
    if (chars.length == 1) {
      chars[0] ^= 0x6e;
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
          key = 67;
          break;
        case 1:
          key = 83;
          break;
        case 2:
          key = 23;
          break;
        case 3:
          key = 2;
          break;
        default:
          key = 110;
          break;
      }
      chars[i] = (char) (chars[i] ^ key);
    }
    return new String(chars).intern();
  }

}
