// Small replacement for the unavailable vendor class, backed by BouncyCastle.
package iaik.tsa.asn1;

/** PKIStatus: 0 granted, 1 grantedWithMods, 2 rejection, 3 waiting, 4 revocationWarning, 5 revocationNotification. */
public class PKIStatus {

  final int status;

  public PKIStatus(int status) {
    this.status = status;
  }
}
