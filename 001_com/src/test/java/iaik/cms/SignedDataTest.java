package iaik.cms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.junit.Test;

import iaik.asn1.ObjectID;
import iaik.asn1.structures.Attribute;
import iaik.cms.attributes.SigningTime;

/** SignedData made here verifies with BouncyCastle's CMS, attached and detached; altered content fails. */
public class SignedDataTest {

  private static final ObjectID DATA = new ObjectID("1.2.840.113549.1.7.1");
  private static final byte[] CONTENT = "pay 100 EUR".getBytes(StandardCharsets.US_ASCII);
  private static final byte[] TAMPERED = "pay 900 EUR".getBytes(StandardCharsets.US_ASCII);

  private static boolean verifies(CMSSignedData cms) throws Exception {
    SignerInformation signer = cms.getSignerInfos().getSigners().iterator().next();
    try {
      return signer.verify(new JcaSimpleSignerInfoVerifierBuilder().build(TestSigner.CERT));
    } catch (CMSException e) {
      return false; // e.g. the content digest does not match the messageDigest attribute
    }
  }

  @Test
  public void attachedWithSignedAttributes() throws Exception {
    SignedData sd = new SignedData(CONTENT, DATA, SignedData.IMPLICIT);
    SignerInfo si = TestSigner.signerInfo();
    si.setSignedAttributes(new Attribute[] { new Attribute(new SigningTime()) });
    sd.addSignerInfo(si);
    sd.setCertificates(new iaik.x509.X509Certificate[] { TestSigner.CERT });
    byte[] encoded = sd.getEncoded();

    CMSSignedData cms = new CMSSignedData(encoded);
    assertEquals(1, cms.getCertificates().getMatches(null).size());
    assertTrue(verifies(cms));
    assertFalse(verifies(new CMSSignedData(new CMSProcessableByteArray(TAMPERED), encoded)));

    SignerInfo parsed = new SignedData(new ByteArrayInputStream(encoded)).getSignerInfos()[0];
    assertTrue(parsed.isSignerCertificate(TestSigner.CERT));
    assertTrue(java.util.Arrays.equals(si.getDigest(), parsed.getSignedDigest()));
  }

  @Test
  public void detachedThroughStreamWithoutSignedAttributes() throws Exception {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    SignedDataOutputStream os = new SignedDataOutputStream(out, DATA, SignedData.EXPLICIT);
    os.addSignerInfo(TestSigner.signerInfo());
    os.write(CONTENT);
    os.close();

    CMSSignedData cms = new CMSSignedData(out.toByteArray());
    assertEquals(null, cms.getSignedContent());
    assertTrue(verifies(new CMSSignedData(new CMSProcessableByteArray(CONTENT), out.toByteArray())));
    assertFalse(verifies(new CMSSignedData(new CMSProcessableByteArray(TAMPERED), out.toByteArray())));
  }
}
