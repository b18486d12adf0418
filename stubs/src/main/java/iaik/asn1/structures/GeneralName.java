// Small replacement for the unavailable vendor class, backed by BouncyCastle/JDK.
package iaik.asn1.structures;

/** One name of a GeneralNames CHOICE (RFC 5280), with its tag number as type. */
public class GeneralName {

  public static final int otherName = 0;
  public static final int rfc822Name = 1;
  public static final int dNSName = 2;
  public static final int x400Address = 3;
  public static final int directoryName = 4;
  public static final int ediPartyName = 5;
  public static final int uniformResourceIdentifier = 6;
  public static final int iPAddress = 7;
  public static final int registeredID = 8;

  private final int type;
  private final Object name;

  public GeneralName(int type, Object name) {
    this.type = type;
    this.name = name;
  }

  /** @return the name type (one of the constants) */
  public int getType() {
    return type;
  }

  /** @return the name value */
  public Object getName() {
    return name;
  }

  public String toString() {
    return String.valueOf(name);
  }
}
