// Small replacement for the unavailable vendor class, backed by BouncyCastle.
package iaik.tsa.asn1;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;

import iaik.asn1.structures.AlgorithmID;

/** The digest algorithm and digest of the data to be time-stamped. */
public class MessageImprint {

  final org.bouncycastle.asn1.tsp.MessageImprint bc;

  public MessageImprint(AlgorithmID hashAlgorithm, byte[] hashedMessage) {
    this(new org.bouncycastle.asn1.tsp.MessageImprint(
        new AlgorithmIdentifier(new ASN1ObjectIdentifier(hashAlgorithm.getAlgorithm().getID())), hashedMessage));
  }

  MessageImprint(org.bouncycastle.asn1.tsp.MessageImprint bc) {
    this.bc = bc;
  }
}
