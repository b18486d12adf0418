// Small replacement for the unavailable vendor class, backed by BouncyCastle.
package iaik.tsa.asn1;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.math.BigInteger;

import org.bouncycastle.asn1.ASN1Boolean;
import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.ASN1GeneralizedTime;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;

import iaik.asn1.ObjectID;

/** RFC 3161 TSTInfo, the content signed in a time-stamp token. */
public class TSTInfo {

  public static final ObjectID id_ct_TSTInfo = new ObjectID("1.2.840.113549.1.9.16.1.4", "id-ct-TSTInfo");

  private final ObjectID policy;
  private final MessageImprint messageImprint;
  private final BigInteger serialNumber;
  private final String genTime;
  private Accuracy accuracy;
  private boolean ordering;
  private BigInteger nonce;

  /** @param genTime the time as GeneralizedTime text */
  public TSTInfo(ObjectID policy, MessageImprint messageImprint, BigInteger serialNumber, String genTime) {
    this.policy = policy;
    this.messageImprint = messageImprint;
    this.serialNumber = serialNumber;
    this.genTime = genTime;
  }

  public void setAccuracy(Accuracy accuracy) {
    this.accuracy = accuracy;
  }

  public void setOrdering(boolean ordering) {
    this.ordering = ordering;
  }

  public void setNonce(BigInteger nonce) {
    this.nonce = nonce;
  }

  public byte[] getEncoded() {
    try {
      return new org.bouncycastle.asn1.tsp.TSTInfo(new ASN1ObjectIdentifier(policy.getID()), messageImprint.bc,
          new ASN1Integer(serialNumber), new ASN1GeneralizedTime(genTime), accuracy == null ? null : accuracy.bc(),
          ASN1Boolean.getInstance(ordering), nonce == null ? null : new ASN1Integer(nonce), null, null)
          .getEncoded(ASN1Encoding.DER);
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
  }
}
