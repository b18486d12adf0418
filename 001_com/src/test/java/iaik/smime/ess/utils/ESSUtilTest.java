package iaik.smime.ess.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;

import org.bouncycastle.asn1.ess.ESSCertIDv2;
import org.bouncycastle.asn1.nist.NISTObjectIdentifiers;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.junit.Test;

import iaik.asn1.ASN1Object;
import iaik.asn1.DerCoder;
import iaik.asn1.ObjectID;
import iaik.asn1.structures.Attribute;
import iaik.asn1.structures.AttributeValue;
import iaik.cms.SignedData;
import iaik.cms.SignerInfo;
import iaik.cms.TestSigner;
import iaik.smime.SignedContent;
import iaik.smime.ess.ESSException;
import iaik.smime.ess.SigningCertificateV2;

/** ESSUtil finds a signed SigningCertificateV2 in parsed content; signers that disagree on it are refused. */
public class ESSUtilTest {

  private static Attribute signingCertificateV2(byte[] certHash) throws Exception {
    org.bouncycastle.asn1.ess.SigningCertificateV2 v2 = new org.bouncycastle.asn1.ess.SigningCertificateV2(
        new ESSCertIDv2(new AlgorithmIdentifier(NISTObjectIdentifiers.id_sha256), certHash));
    return new Attribute(SigningCertificateV2.oid, new ASN1Object[] { DerCoder.decode(v2.getEncoded()) });
  }

  private static SignedContent signedBy(Attribute... perSigner) throws Exception {
    SignedData sd = new SignedData(new byte[] { 4, 2 }, new ObjectID("1.2.840.113549.1.7.1"), SignedData.IMPLICIT);
    for (Attribute a : perSigner) {
      SignerInfo si = TestSigner.signerInfo();
      si.setSignedAttributes(new Attribute[] { a });
      sd.addSignerInfo(si);
    }
    return new SignedContent(new ByteArrayInputStream(sd.getEncoded()));
  }

  @Test
  public void signingCertificateV2() throws Exception {
    byte[] hash = TestSigner.CERT.getFingerprint("SHA-256");
    Attribute attribute = signingCertificateV2(hash);
    SignedContent content = signedBy(attribute, attribute);

    AttributeValue value = ESSUtil.getAttributeValue(content, SigningCertificateV2.oid, true);
    assertTrue(value instanceof SigningCertificateV2);
    assertArrayEquals(DerCoder.encode(attribute.toASN1Object()), DerCoder.encode(new Attribute(value).toASN1Object()));
    assertTrue(content.getSignerInfos()[0].getSigningCertificateV2Attribute().equals(value));

    try {
      ESSUtil.getAttributeValue(signedBy(attribute, signingCertificateV2(new byte[32])), SigningCertificateV2.oid, true);
      throw new AssertionError("signers disagreeing on the signing certificate were accepted");
    } catch (ESSException expected) {
    }
  }
}
