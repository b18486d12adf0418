// Small replacement for the unavailable vendor class, backed by BouncyCastle/JDK.
package iaik.asn1;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1Primitive;

/** ASN.1 OBJECT IDENTIFIER with an optional readable name. */
public class ObjectID extends ASN1Object {

  public static final ObjectID contentType = new ObjectID("1.2.840.113549.1.9.3", "contentType");
  public static final ObjectID messageDigest = new ObjectID("1.2.840.113549.1.9.4", "messageDigest");
  public static final ObjectID signingTime = new ObjectID("1.2.840.113549.1.9.5", "signingTime");
  public static final ObjectID countersignature = new ObjectID("1.2.840.113549.1.9.6", "countersignature");
  public static final ObjectID smimeCapabilities = new ObjectID("1.2.840.113549.1.9.15", "smimeCapabilities");
  public static final ObjectID commonName = new ObjectID("2.5.4.3", "commonName");
  public static final ObjectID surName = new ObjectID("2.5.4.4", "surName");
  public static final ObjectID givenName = new ObjectID("2.5.4.42", "givenName");
  public static final ObjectID stateOrProvince = new ObjectID("2.5.4.8", "stateOrProvince");
  public static final ObjectID signingCertificate =
      new ObjectID("1.2.840.113549.1.9.16.2.12", "signingCertificate");
  public static final ObjectID tstInfo = new ObjectID("1.2.840.113549.1.9.16.1.4", "tstInfo");

  private final String id;
  private final String name;

  public ObjectID(String id) {
    this(id, null);
  }

  public ObjectID(String id, String name) {
    this.id = id;
    this.name = name;
  }

  ASN1Primitive toPrimitive() throws CodingException {
    try {
      return new ASN1ObjectIdentifier(id);
    } catch (IllegalArgumentException e) {
      throw new CodingException("invalid object identifier: " + id, e);
    }
  }

  /** @return the dotted identifier */
  public String getID() {
    return id;
  }

  /** @return the readable name, or the dotted identifier if there is none */
  public String getName() {
    return (name == null || name.isEmpty()) ? id : name;
  }

  /** @return the dotted identifier */
  public Object getValue() {
    return id;
  }

  public boolean equals(Object obj) {
    return obj instanceof ObjectID && id.equals(((ObjectID) obj).id);
  }

  public int hashCode() {
    return id.hashCode();
  }

  public String toString() {
    return getName();
  }
}
