// Small replacement for the unavailable vendor class, backed by BouncyCastle/JDK.
package iaik.asn1.structures;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

import iaik.asn1.ObjectID;

/** An algorithm identifier: OID, readable name and JCA implementation name. */
public class AlgorithmID {

  public static final AlgorithmID sha = new AlgorithmID("1.3.14.3.2.18", "SHA", "SHA");
  public static final AlgorithmID sha1 = new AlgorithmID("1.3.14.3.2.26", "SHA1", "SHA-1");
  public static final AlgorithmID sha224 = new AlgorithmID("2.16.840.1.101.3.4.2.4", "SHA224", "SHA-224");
  public static final AlgorithmID sha256 = new AlgorithmID("2.16.840.1.101.3.4.2.1", "SHA256", "SHA-256");
  public static final AlgorithmID sha384 = new AlgorithmID("2.16.840.1.101.3.4.2.2", "SHA384", "SHA-384");
  public static final AlgorithmID sha512 = new AlgorithmID("2.16.840.1.101.3.4.2.3", "SHA512", "SHA-512");
  public static final AlgorithmID md2 = new AlgorithmID("1.2.840.113549.2.2", "MD2", "MD2");
  public static final AlgorithmID md5 = new AlgorithmID("1.2.840.113549.2.5", "MD5", "MD5");
  public static final AlgorithmID ripeMd128 = new AlgorithmID("1.3.36.3.2.2", "RIPEMD128", "RIPEMD128");
  public static final AlgorithmID ripeMd160 = new AlgorithmID("1.3.36.3.2.1", "RIPEMD160", "RIPEMD160");
  public static final AlgorithmID rsaEncryption =
      new AlgorithmID("1.2.840.113549.1.1.1", "rsaEncryption", "RSA");
  public static final AlgorithmID md2WithRSAEncryption =
      new AlgorithmID("1.2.840.113549.1.1.2", "md2WithRSAEncryption", "MD2withRSA");
  public static final AlgorithmID md5WithRSAEncryption =
      new AlgorithmID("1.2.840.113549.1.1.4", "md5WithRSAEncryption", "MD5withRSA");
  public static final AlgorithmID sha1WithRSAEncryption =
      new AlgorithmID("1.2.840.113549.1.1.5", "sha1WithRSAEncryption", "SHA1withRSA");
  public static final AlgorithmID sha256WithRSAEncryption =
      new AlgorithmID("1.2.840.113549.1.1.11", "sha256WithRSAEncryption", "SHA256withRSA");
  public static final AlgorithmID sha384WithRSAEncryption =
      new AlgorithmID("1.2.840.113549.1.1.12", "sha384WithRSAEncryption", "SHA384withRSA");
  public static final AlgorithmID sha512WithRSAEncryption =
      new AlgorithmID("1.2.840.113549.1.1.13", "sha512WithRSAEncryption", "SHA512withRSA");
  public static final AlgorithmID rsaSignatureWithRipemd128 =
      new AlgorithmID("1.3.36.3.3.1.3", "rsaSignatureWithRipemd128", "RIPEMD128withRSA");
  public static final AlgorithmID rsaSignatureWithRipemd160 =
      new AlgorithmID("1.3.36.3.3.1.2", "rsaSignatureWithRipemd160", "RIPEMD160withRSA");
  public static final AlgorithmID dsaWithSHA = new AlgorithmID("1.3.14.3.2.13", "dsaWithSHA", "SHAwithDSA");
  public static final AlgorithmID dsaWithSHA1 =
      new AlgorithmID("1.2.840.10040.4.3", "dsaWithSHA1", "SHA1withDSA");
  public static final AlgorithmID ecdsa_With_SHA1 =
      new AlgorithmID("1.2.840.10045.4.1", "ecdsa-with-SHA1", "SHA1withECDSA");

  /**
   * Holds no parameters, and the class has no ASN.1 coding, unlike IAIK's AlgorithmID, which is an
   * ASN1Type carrying optional parameters.
   */
  private final ObjectID algorithm;
  private final String implementationName;

  public AlgorithmID(String oid, String name, String implementationName) {
    this.algorithm = new ObjectID(oid, name);
    this.implementationName = implementationName;
  }

  /** @return the algorithm OID */
  public ObjectID getAlgorithm() {
    return algorithm;
  }

  /** @return the readable name */
  public String getName() {
    return algorithm.getName();
  }

  /** @return the JCA name of the implementation */
  public String getImplementationName() {
    return implementationName;
  }

  /**
   * @return a message digest engine for this algorithm, from the JDK or else BouncyCastle,
   *     whose getAlgorithm() is this algorithm's name
   */
  public MessageDigest getMessageDigestInstance() throws NoSuchAlgorithmException {
    try {
      return MessageDigest.getInstance(getName());
    } catch (NoSuchAlgorithmException e) {
      return MessageDigest.getInstance(implementationName, new BouncyCastleProvider());
    }
  }

  public boolean equals(Object obj) {
    return obj instanceof AlgorithmID && algorithm.equals(((AlgorithmID) obj).algorithm);
  }

  public int hashCode() {
    return algorithm.hashCode();
  }

  public String toString() {
    return getName();
  }
}
