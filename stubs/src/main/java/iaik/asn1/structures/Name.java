// Small replacement for the unavailable vendor class, backed by BouncyCastle/JDK.
package iaik.asn1.structures;

import java.security.Principal;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.x500.RDN;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.style.IETFUtils;

import iaik.asn1.CodingException;
import iaik.asn1.ObjectID;

/** An X.500 distinguished name. */
public class Name implements Principal {

  private final X500Name name;

  /** Creates a name from its DER encoding. */
  public Name(byte[] encoded) throws CodingException {
    try {
      this.name = X500Name.getInstance(encoded);
    } catch (IllegalArgumentException e) {
      throw new CodingException("not a Name: " + e.getMessage(), e);
    }
  }

  /**
   * @return the value of the first RDN of the given type, or null if there is none
   */
  public String getRDN(ObjectID type) {
    RDN[] rdns = name.getRDNs(new ASN1ObjectIdentifier(type.getID()));
    if (rdns.length == 0) {
      return null;
    }
    return IETFUtils.valueToString(rdns[0].getFirst().getValue());
  }

  /** @return the value of the first RDN of the given type as a String, or null if there is none */
  public Object getRDNValue(ObjectID type) {
    return getRDN(type);
  }

  public String getName() {
    return name.toString();
  }

  public boolean equals(Object obj) {
    return obj instanceof Name && name.equals(((Name) obj).name);
  }

  public int hashCode() {
    return name.hashCode();
  }

  public String toString() {
    return getName();
  }
}
