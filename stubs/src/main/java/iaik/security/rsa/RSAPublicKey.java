// Small replacement for the unavailable vendor class, backed by the JDK.
package iaik.security.rsa;

import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.spec.KeySpec;
import java.security.spec.RSAPublicKeySpec;
import java.security.spec.X509EncodedKeySpec;

/** An RSA public key built by the JDK's RSA KeyFactory. */
public class RSAPublicKey implements java.security.interfaces.RSAPublicKey {

  private final java.security.interfaces.RSAPublicKey key;

  public RSAPublicKey(BigInteger modulus, BigInteger publicExponent) throws GeneralSecurityException {
    this(new RSAPublicKeySpec(modulus, publicExponent));
  }

  /** @param encoded a DER SubjectPublicKeyInfo */
  public RSAPublicKey(byte[] encoded) throws GeneralSecurityException {
    this(new X509EncodedKeySpec(encoded));
  }

  private RSAPublicKey(KeySpec spec) throws GeneralSecurityException {
    key = (java.security.interfaces.RSAPublicKey) KeyFactory.getInstance("RSA").generatePublic(spec);
  }

  public BigInteger getModulus() {
    return key.getModulus();
  }

  public BigInteger getPublicExponent() {
    return key.getPublicExponent();
  }

  public String getAlgorithm() {
    return key.getAlgorithm();
  }

  public String getFormat() {
    return key.getFormat();
  }

  public byte[] getEncoded() {
    return key.getEncoded();
  }
}
