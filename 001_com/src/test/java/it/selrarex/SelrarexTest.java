package it.selrarex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import it.selrarex.nat.NativeSession;

import java.io.File;
import java.math.BigInteger;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.Date;
import java.util.Properties;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.Assume;
import org.junit.Test;

/**
 * Runs the wrapper against a SoftHSM2 token made in a temp dir. The JVM needs SOFTHSM2_CONF set
 * (the test writes that file) and java.library.path holding libselrarex.so.
 */
public class SelrarexTest {

  private static final String MODULE = "/usr/lib/softhsm/libsofthsm2.so";

  @Test
  public void missingPkcs11LibraryIsErrorSix() {
    Properties p = new Properties();
    p.setProperty("SelrarexLibraryPath", "/nonexistent/libpkcs11.so");
    try {
      Selrarex.createInstance(p);
      fail();
    } catch (SelrarexException e) {
      assertEquals(6, e.getSelrarexError());
    }
  }

  @Test
  public void logsInFindsKeyAndSigns() throws Exception {
    String conf = System.getenv("SOFTHSM2_CONF");
    Assume.assumeTrue(conf != null && new File(MODULE).isFile());
    Path dir = Files.createTempDirectory("softhsm");
    Files.createDirectory(dir.resolve("tokens"));
    Files.writeString(Path.of(conf), "directories.tokendir = " + dir.resolve("tokens") + "\nobjectstore.backend = file\n");
    KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
    g.initialize(2048);
    KeyPair kp = g.generateKeyPair();
    X500Name name = new X500Name("CN=Token Test");
    X509Certificate cert = new JcaX509CertificateConverter().getCertificate(new JcaX509v3CertificateBuilder(name,
        BigInteger.ONE, new Date(), new Date(System.currentTimeMillis() + 86400000L), name, kp.getPublic())
        .build(new JcaContentSignerBuilder("SHA256withRSA").build(kp.getPrivate())));
    Path key = dir.resolve("key.pem");
    Files.writeString(key, "-----BEGIN PRIVATE KEY-----\n"
        + Base64.getMimeEncoder().encodeToString(kp.getPrivate().getEncoded()) + "\n-----END PRIVATE KEY-----\n");
    run("softhsm2-util", "--init-token", "--free", "--label", "test", "--pin", "1234", "--so-pin", "5678");
    run("softhsm2-util", "--import", key.toString(), "--token", "test", "--label", "key", "--id", "01", "--pin", "1234");

    Properties p = new Properties();
    p.setProperty("SelrarexLibraryPath", MODULE);
    Selrarex.createInstance(p);
    Selrarex.J_Initialize(null);
    try {
      Slot[] slots = Selrarex.J_GetSlotList(true);
      // SoftHSM adds an empty uninitialized token after the initialized ones
      assertEquals(2, slots.length);
      assertEquals("test", slots[0].J_GetTokenInfo().getLabel());
      Slot slot = Selrarex.J_GetSlot(slots[0].GetSlotID());
      try {
        slot.J_OpenSession(null, 6, (byte) 1, "0000");
        fail();
      } catch (SelrarexException e) {
        assertEquals(SelrarexException.CKR_PIN_INCORRECT, e.getSelrarexError());
      }
      Session s = slot.J_OpenSession(null, 6, (byte) 1, "1234");
      // certificate object (class 1, token, X.509) with the key's id
      ((NativeSession) s).J_CreateObject(new Attribute[] {new Attribute(0, 1L), new Attribute(1, true),
          new Attribute(0x80, 0L), new Attribute(0x102, new byte[] {1}),
          new Attribute(0x101, cert.getSubjectX500Principal().getEncoded()), new Attribute(0x11, cert.getEncoded())});
      SelrarexObject priv = null;
      SelrarexObject crt = null;
      for (SelrarexObject o : s.J_FindObjects(null, new int[] {0, 256, 258, 3, 17, 288})) {
        if (o.getAttributes()[0].getIntValue() == 3 && o.getAttributes()[1].getIntValue() == 0) {
          priv = o;
        } else if (o.getAttributes()[0].getIntValue() == 1) {
          crt = o;
        }
      }
      assertNull(priv.getAttributes()[4]); // sensitive value is not readable
      assertArrayEquals(priv.getAttributes()[2].getByteValue(), crt.getAttributes()[2].getByteValue());
      assertArrayEquals(cert.getEncoded(), crt.getAttributes()[4].getByteValue());
      byte[] data = "data to sign".getBytes();
      s.J_SignInit(new Mechanism(0x40), priv.getHandle()); // CKM_SHA256_RSA_PKCS
      byte[] sig = s.J_Sign(data, 0, data.length);
      Signature v = Signature.getInstance("SHA256withRSA");
      v.initVerify(cert.getPublicKey());
      v.update(data);
      assertTrue(v.verify(sig));
      try {
        ((NativeSession) s).J_GetSessionInfo();
        fail();
      } catch (SelrarexException e) {
        assertEquals(SelrarexException.CKR_FUNCTION_NOT_SUPPORTED, e.getSelrarexError());
      }
      s.J_CloseSession();
    } finally {
      Selrarex.J_Finalize(null);
    }
  }

  @Test
  public void cardWithoutAtrMatchesNoOtherCard() {
    CCIDCard known = new CCIDCard("reader", "", null, "/usr/lib/libpkcs11.so");
    assertFalse(known.isEqual(new CCIDCard("reader", "3B00", null, "/usr/lib/libpkcs11.so")));
  }

  private static void run(String... cmd) throws Exception {
    Process p = new ProcessBuilder(cmd).inheritIO().start();
    assertEquals(0, p.waitFor());
  }
}
