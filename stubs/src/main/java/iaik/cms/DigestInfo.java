// Small replacement for the unavailable vendor class, backed by BouncyCastle.
package iaik.cms;

import java.io.IOException;

import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;

import iaik.asn1.structures.AlgorithmID;

/** DigestInfo ::= SEQUENCE { digestAlgorithm AlgorithmIdentifier, digest OCTET STRING } (PKCS#1). */
public class DigestInfo {

  private final AlgorithmID digestAlgorithm;
  private final byte[] digest;

  public DigestInfo(AlgorithmID digestAlgorithm, byte[] digest) {
    this.digestAlgorithm = digestAlgorithm;
    this.digest = digest;
  }

  /** @return the DER encoding, as signed by an RSA PKCS#1 v1.5 signature */
  byte[] toByteArray() throws IOException {
    AlgorithmIdentifier alg = new AlgorithmIdentifier(
        new ASN1ObjectIdentifier(digestAlgorithm.getAlgorithm().getID()), DERNull.INSTANCE);
    return new org.bouncycastle.asn1.x509.DigestInfo(alg, digest).getEncoded(ASN1Encoding.DER);
  }
}
