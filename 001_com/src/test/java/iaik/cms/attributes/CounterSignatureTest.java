package iaik.cms.attributes;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.security.SignatureException;

import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.junit.Test;

import iaik.asn1.DerCoder;
import iaik.asn1.ObjectID;
import iaik.asn1.structures.AlgorithmID;
import iaik.asn1.structures.Attribute;
import iaik.cms.IssuerAndSerialNumber;
import iaik.cms.SignedData;
import iaik.cms.SignerInfo;
import iaik.cms.TestSigner;

/** A counter-signature over a signer's signature verifies, here and with BouncyCastle, but not over another. */
public class CounterSignatureTest {

  @Test
  public void counterSignWithAndWithoutSignedAttributes() throws Exception {
    for (boolean withAttributes : new boolean[] { true, false }) {
      SignedData sd = new SignedData(new byte[] { 1, 2, 3 }, new ObjectID("1.2.840.113549.1.7.1"), SignedData.IMPLICIT);
      SignerInfo si = TestSigner.signerInfo();
      sd.addSignerInfo(si);
      sd.getEncoded(); // signs si

      CounterSignature cs = new CounterSignature(new IssuerAndSerialNumber(TestSigner.CERT), AlgorithmID.sha256,
          TestSigner.KEYS.getPrivate());
      if (withAttributes) {
        cs.setSignedAttributes(new Attribute[] { new Attribute(new SigningTime()) });
      }
      cs.counterSign(si);
      si.addUnSignedAttribute(new Attribute(cs));

      SignerInfo parsed = new SignerInfo(DerCoder.decode(DerCoder.encode(si.toASN1Object())));
      CounterSignature back = (CounterSignature) parsed.getUnsignedAttributeValue(CounterSignature.oid);
      assertTrue(back.verify(TestSigner.KEYS.getPublic(), parsed));
      try {
        assertTrue(!back.verify(TestSigner.KEYS.getPublic(), new byte[] { 9 }));
      } catch (SignatureException expected) {
        assertTrue(withAttributes); // the messageDigest attribute does not match
      }

      SignerInformation signer = new CMSSignedData(sd.getEncoded()).getSignerInfos().getSigners().iterator().next();
      SignerInformation counter = signer.getCounterSignatures().getSigners().iterator().next();
      if (!counter.verify(new JcaSimpleSignerInfoVerifierBuilder().build(TestSigner.CERT))) {
        fail("BouncyCastle rejects the counter-signature");
      }
    }
  }
}
