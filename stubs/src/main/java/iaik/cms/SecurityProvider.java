// Small replacement for the unavailable vendor class, backed by the JDK.
package iaik.cms;

import java.io.IOException;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

import iaik.asn1.structures.AlgorithmID;

/** Digest and signature engines for the CMS classes, taken from the JDK or else BouncyCastle. */
public class SecurityProvider {

  private static final SecurityProvider DEFAULT = new SecurityProvider();
  private static final BouncyCastleProvider BC = new BouncyCastleProvider();

  /** @return the provider used when none is set */
  public static SecurityProvider getSecurityProvider() {
    return DEFAULT;
  }

  public byte[] getHash(AlgorithmID digestAlgorithm, byte[] data) throws NoSuchAlgorithmException {
    return digestAlgorithm.getMessageDigestInstance().digest(data);
  }

  /** @return an engine hashing what is written through it on to the given stream */
  public OutputStreamHashEngine getOutputStreamHashEngine(AlgorithmID digestAlgorithm, OutputStream os)
      throws NoSuchAlgorithmException {
    return new OutputStreamHashEngine(digestAlgorithm.getMessageDigestInstance(), os);
  }

  /** Signs the DER encoding of the signed attributes. */
  public byte[] calculateSignatureFromSignedAttributes(AlgorithmID signatureAlgorithm,
      AlgorithmID digestAlgorithm, PrivateKey key, byte[] signedAttributes) throws GeneralSecurityException {
    Signature s = signature(signatureAlgorithm, digestAlgorithm);
    s.initSign(key);
    s.update(signedAttributes);
    return s.sign();
  }

  public boolean verifySignatureFromSignedAttributes(AlgorithmID signatureAlgorithm,
      AlgorithmID digestAlgorithm, PublicKey key, byte[] signedAttributes, byte[] signatureValue)
      throws GeneralSecurityException {
    Signature s = signature(signatureAlgorithm, digestAlgorithm);
    s.initVerify(key);
    s.update(signedAttributes);
    return s.verify(signatureValue);
  }

  /** Signs an already computed digest (for RSA wrapped in a PKCS#1 DigestInfo). */
  public byte[] calculateSignatureFromHash(AlgorithmID signatureAlgorithm, AlgorithmID digestAlgorithm,
      PrivateKey key, byte[] hash) throws GeneralSecurityException, IOException {
    Signature s = rawSignature(key);
    s.initSign(key);
    s.update(hashInput(digestAlgorithm, key, hash));
    return s.sign();
  }

  public boolean verifySignatureFromHash(AlgorithmID signatureAlgorithm, AlgorithmID digestAlgorithm,
      PublicKey key, byte[] hash, byte[] signatureValue) throws GeneralSecurityException, IOException {
    Signature s = rawSignature(key);
    s.initVerify(key);
    s.update(hashInput(digestAlgorithm, key, hash));
    return s.verify(signatureValue);
  }

  private static byte[] hashInput(AlgorithmID digestAlgorithm, Key key, byte[] hash) throws IOException {
    return isRsa(key) ? new DigestInfo(digestAlgorithm, hash).toByteArray() : hash;
  }

  private static boolean isRsa(Key key) {
    return "RSA".equalsIgnoreCase(key.getAlgorithm());
  }

  private static Signature rawSignature(Key key) throws NoSuchAlgorithmException {
    return instance("NONEwith" + (isRsa(key) ? "RSA" : "EC".equals(key.getAlgorithm()) ? "ECDSA" : key.getAlgorithm()));
  }

  /** e.g. SHA-256 and rsaEncryption give SHA256withRSA; a combined algorithm is used as it is. */
  private static Signature signature(AlgorithmID signatureAlgorithm, AlgorithmID digestAlgorithm)
      throws NoSuchAlgorithmException {
    String name = signatureAlgorithm.getImplementationName();
    if (!name.toLowerCase().contains("with")) {
      name = digestAlgorithm.getImplementationName().replace("-", "") + "with" + name;
    }
    return instance(name);
  }

  private static Signature instance(String name) throws NoSuchAlgorithmException {
    try {
      return Signature.getInstance(name);
    } catch (NoSuchAlgorithmException e) {
      return Signature.getInstance(name, BC);
    }
  }
}
