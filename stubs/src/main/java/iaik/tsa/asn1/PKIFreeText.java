// Small replacement for the unavailable vendor class, backed by BouncyCastle.
package iaik.tsa.asn1;

/** Text explaining a status. */
public class PKIFreeText {

  final String text;

  public PKIFreeText(String text) {
    this.text = text;
  }
}
