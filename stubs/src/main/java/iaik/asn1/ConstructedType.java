// Small replacement for the unavailable vendor class, backed by BouncyCastle/JDK.
package iaik.asn1;

import java.util.ArrayList;
import java.util.List;

import org.bouncycastle.asn1.ASN1EncodableVector;

/** An ASN.1 value made of components. */
public abstract class ConstructedType extends ASN1Object {

  private final List<ASN1Object> components = new ArrayList<>();

  ConstructedType() {
  }

  public void addComponent(ASN1Object component) {
    components.add(component);
  }

  public ASN1Object getComponentAt(int index) throws CodingException {
    if (index < 0 || index >= components.size()) {
      throw new CodingException("no component at index " + index);
    }
    return components.get(index);
  }

  public int countComponents() {
    return components.size();
  }

  /** @return the components */
  public Object getValue() {
    return components.toArray(new ASN1Object[0]);
  }

  ASN1EncodableVector toVector() throws CodingException {
    ASN1EncodableVector v = new ASN1EncodableVector();
    for (ASN1Object c : components) {
      v.add(c.toPrimitive());
    }
    return v;
  }
}
