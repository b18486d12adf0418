// Small replacement for the unavailable vendor class, backed by BouncyCastle/JDK.
package iaik.asn1.structures;

import java.util.Enumeration;
import java.util.Vector;

/** GeneralNames ::= SEQUENCE OF GeneralName. */
public class GeneralNames {

  private final Vector<GeneralName> names = new Vector<>();

  public GeneralNames(GeneralName... names) {
    for (GeneralName n : names) {
      this.names.addElement(n);
    }
  }

  /** @return the names */
  public Enumeration<GeneralName> getNames() {
    return names.elements();
  }
}
