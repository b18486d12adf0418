// Small replacement for the unavailable vendor class, backed by BouncyCastle.
package iaik.tsa.asn1;

import org.bouncycastle.asn1.ASN1Integer;

/** The accuracy of the time in a TSTInfo. */
public class Accuracy {

  private int seconds;
  private int millis;
  private int micros;

  public void setSeconds(int seconds) {
    this.seconds = seconds;
  }

  public void setMillis(int millis) {
    this.millis = millis;
  }

  public void setMicros(int micros) {
    this.micros = micros;
  }

  org.bouncycastle.asn1.tsp.Accuracy bc() {
    return new org.bouncycastle.asn1.tsp.Accuracy(seconds > 0 ? new ASN1Integer(seconds) : null,
        millis > 0 ? new ASN1Integer(millis) : null, micros > 0 ? new ASN1Integer(micros) : null);
  }
}
