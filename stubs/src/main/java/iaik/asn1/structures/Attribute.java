// Small replacement for the unavailable vendor class, backed by BouncyCastle/JDK.
package iaik.asn1.structures;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import iaik.asn1.ASN1Object;
import iaik.asn1.ASN1Type;
import iaik.asn1.CodingException;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;
import iaik.asn1.SET;

/**
 * Attribute ::= SEQUENCE { type OBJECT IDENTIFIER, values SET OF ANY }.
 * Value classes register themselves per type so that decoded values can be turned back into them.
 */
public class Attribute implements ASN1Type {

  private static final Map<ObjectID, Class<?>> REGISTRY = new ConcurrentHashMap<>();

  private ObjectID type;
  private ASN1Object[] values;

  /** Registers the value class used for the given attribute type. */
  public static void register(ObjectID type, Class<?> valueClass) {
    REGISTRY.put(type, valueClass);
  }

  /** Creates an attribute holding the given single value. */
  public Attribute(AttributeValue value) throws CodingException {
    this.type = value.getAttributeType();
    this.values = new ASN1Object[] { value.toASN1Object() };
  }

  /** Creates an attribute of the given type with the given values. */
  public Attribute(ObjectID type, ASN1Object[] values) {
    this.type = type;
    this.values = values.clone();
  }

  /** Creates an attribute from its ASN.1 form. */
  public Attribute(ASN1Object obj) throws CodingException {
    decode(obj);
  }

  /** @return the attribute type */
  public ObjectID getType() {
    return type;
  }

  /**
   * @return the first value as an instance of the class registered for this type,
   *         or null if no class is registered
   */
  public AttributeValue getAttributeValue() throws CodingException {
    Class<?> valueClass = REGISTRY.get(type);
    if (valueClass == null || values.length == 0) {
      return null;
    }
    AttributeValue value;
    try {
      value = (AttributeValue) valueClass.getConstructor().newInstance();
    } catch (ReflectiveOperationException | ClassCastException e) {
      throw new CodingException("cannot create " + valueClass.getName(), e);
    }
    value.decode(values[0]);
    return value;
  }

  public ASN1Object toASN1Object() throws CodingException {
    SET set = new SET();
    for (ASN1Object v : values) {
      set.addComponent(v);
    }
    SEQUENCE seq = new SEQUENCE();
    seq.addComponent(type);
    seq.addComponent(set);
    return seq;
  }

  public void decode(ASN1Object obj) throws CodingException {
    if (obj.countComponents() != 2 || !(obj.getComponentAt(0) instanceof ObjectID)) {
      throw new CodingException("not an Attribute");
    }
    ASN1Object set = obj.getComponentAt(1);
    ASN1Object[] vals = new ASN1Object[set.countComponents()];
    for (int i = 0; i < vals.length; i++) {
      vals[i] = set.getComponentAt(i);
    }
    this.type = (ObjectID) obj.getComponentAt(0);
    this.values = vals;
  }
}
