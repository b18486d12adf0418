package iaik.cms;

import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.Date;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

import iaik.asn1.structures.AlgorithmID;
import iaik.x509.X509Certificate;

/** A generated RSA key with a self-signed certificate, shared by the CMS tests. */
public final class TestSigner {

  public static final KeyPair KEYS;
  public static final X509Certificate CERT;

  static {
    try {
      KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
      g.initialize(2048);
      KEYS = g.generateKeyPair();
      X500Name dn = new X500Name("CN=Test Signer");
      long now = System.currentTimeMillis();
      CERT = new X509Certificate(new JcaX509v3CertificateBuilder(dn, BigInteger.valueOf(now), new Date(now - 60000),
          new Date(now + 86400000L), dn, KEYS.getPublic())
          .build(new JcaContentSignerBuilder("SHA256withRSA").build(KEYS.getPrivate())).getEncoded());
    } catch (Exception e) {
      throw new ExceptionInInitializerError(e);
    }
  }

  private TestSigner() {
  }

  /** @return a new SHA-256/RSA signer info for the test certificate */
  public static SignerInfo signerInfo() {
    return new SignerInfo(new IssuerAndSerialNumber(CERT), AlgorithmID.sha256, KEYS.getPrivate());
  }
}
