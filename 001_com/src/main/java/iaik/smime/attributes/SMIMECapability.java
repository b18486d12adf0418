package iaik.smime.attributes;

import iaik.asn1.ASN1Object;
import iaik.asn1.ASN1Type;
import iaik.asn1.CodingException;
import iaik.asn1.ConstructedType;
import iaik.asn1.DerCoder;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;
import iaik.utils.CryptoUtils;

/**
 * The SMIME Capability attribute.
 * 
 */
public class SMIMECapability implements ASN1Type {  
  
  /**
   * The capability ID.
   */
  private ObjectID capabilityID;

  /**
   * The parameters for this capability.
   */
  private ASN1Object parameters;

  private static final String[] strings;

  static {
    String[] ss = new String[3];
    ss[0] = decrypt("");
    ss[1] = decrypt("");
    ss[2] = decrypt("");
    strings = ss;
  }

  /**
   * Returns the capability ID as a string together with the additional
   * parameters (if specified).
   * 
   * @return The capability ID as a string together with the additional
   * parameters (if specified).
   */
  public String toString() {
    StringBuffer retVal = new StringBuffer();
    retVal.append(strings[2] + capabilityID.getName());
    if (parameters != null) {
      retVal.append(strings[1] + parameters);
    }   
    return retVal.toString();
  }

  /**
   * Returns the ASN.1 representation of this object:
   * <pre>
   * SMIMECapability ::= SEQUENCE {
   * 	capabilityID 	 OBJECT IDENTIFIER,
   *  parameters 		 ANY DEFINED BY capabilityID OPTIONAL 
   * }
   * </pre>
   * 
   * @return The ASN.1 representation.
   * @exception CodingException
   *              The capability ID is null.
   */
  public ASN1Object toASN1Object() throws CodingException {
    if (capabilityID == null) {
      throw new CodingException(strings[0]);
    }
    ConstructedType retVal = new SEQUENCE();
    retVal.addComponent(capabilityID);    
    if (parameters != null) {
      retVal.addComponent(parameters);
    }
    return retVal;
  }

  /**
   * Sets the additional parameters of this capability.
   * 
   * @param parameters
   *          A object with the additional parameters.
   */
  public void setParameters(ASN1Object parameters) {
    this.parameters = parameters;
  }

  /**
   * Overrides the hashCode routine.
   * 
   * @return The hash code of this object.
   */
  public int hashCode() {
    return capabilityID.hashCode();
  }

  /**
   * Returns the additional parameters.
   * 
   * @return The additional parameters.
   */
  public ASN1Object getParameters() {
    return parameters;
  }

  /**
   * Returns the capability ID.
   * 
   * @return The capability ID.
   */
  public ObjectID getCapabilityID() {
    return capabilityID;
  }

  /**
   * Compares this object with the one specified.
   * 
   * @param obj
   *          The object to compare with.
   * @return True if the objects are equal.
   */
  public boolean equals(Object obj) {
    if (this == obj) {
      return true;
    }
    if (!(obj instanceof SMIMECapability)) {
      return false;
    }
    SMIMECapability other = (SMIMECapability) obj;   
    boolean equal = capabilityID.equals(other.capabilityID);
    if (!equal) {     
      return equal;
    }
    if ((parameters == null) 
        || (other.parameters == null)) {
      return (parameters == null) && (other.parameters == null);
    } 
    equal = CryptoUtils.equalsBlock(
        DerCoder.encode(parameters),
        DerCoder.encode(other.parameters)
    );
    return equal;
  }

  /**
   * Implements method {@link iaik.asn1.ASN1Type#decode(ASN1Object)}.
   * 
   * @param asn1Object
   *          The ASN.1 object.
   * @exception CodingException
   *              If the object cannot be parsed.
   */
  public void decode(ASN1Object asn1Object)
      throws CodingException {
    capabilityID = (ObjectID) asn1Object.getComponentAt(0);
    if (asn1Object.countComponents() != 2) {
      return;
    }
    parameters = asn1Object.getComponentAt(1);
  }

  /**
   * Creates a SMIME Capability object with the specified capability ID.
   * 
   * @param capabilityID
   *          The capability ID.
   */
  public SMIMECapability(ObjectID capabilityID) {
    this.capabilityID = capabilityID;
  }

  /**
   * Creates a SMIME Capability object from an ASN.1 encoded object.
   * 
   * @param asn1Object
   *          The ASN.1 object.
   * @exception CodingException
   *              If the object cannot be parsed.
   */
  public SMIMECapability(ASN1Object asn1Object)
      throws CodingException {
    decode(asn1Object);
  }

  /**
   * Creates a new <code>SMIMECapability</code> object.
   */
  public SMIMECapability() {
    // empty.
  }

  /**
   * Unscrambles a string constant by XORing every character with a
   * repeating five-value key.
   */
  private static String decrypt(String s) {
    char[] chars = s.toCharArray();
    for (int i = 0; i < chars.length; i++) {
      int key;
      switch (i % 5) {
        case 0:
          key = 104;
          break;
        case 1:
          key = 4;
          break;
        case 2:
          key = 52;
          break;
        case 3:
          key = 102;
          break;
        default:
          key = 41;
          break;
      }
      chars[i] = (char) (chars[i] ^ key);
    }
    return new String(chars).intern();
  }

}
