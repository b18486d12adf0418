package iaik.smime.attributes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import org.bouncycastle.asn1.ASN1Integer;
import org.junit.Test;

import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.DerCoder;
import iaik.asn1.OCTET_STRING;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;
import iaik.asn1.structures.Attribute;

/** Each S/MIME attribute encodes to DER and decodes back to an equal value. */
public class SmimeAttributesDerTest {

  @Test
  public void smimeCapabilities() throws Exception {
    SMIMECapability rc2 = new SMIMECapability(new ObjectID("1.2.840.113549.3.2"));
    rc2.setParameters(DerCoder.decode(new ASN1Integer(128).getEncoded()));
    SMIMECapabilities caps = new SMIMECapabilities(new SMIMECapability[] {
        new SMIMECapability(new ObjectID("2.16.840.1.101.3.4.1.42")), rc2 });

    byte[] der = DerCoder.encode(new Attribute(caps).toASN1Object());
    assertEquals(caps, new Attribute(DerCoder.decode(der)).getAttributeValue());
  }

  @Test
  public void capabilityWithParametersDiffersFromOneWithout() throws Exception {
    SMIMECapability withParameters = new SMIMECapability(new ObjectID("1.2.840.113549.3.2"));
    withParameters.setParameters(DerCoder.decode(new ASN1Integer(128).getEncoded()));
    SMIMECapability without = new SMIMECapability(new ObjectID("1.2.840.113549.3.2"));
    assertNotEquals(withParameters, without);
    assertNotEquals(without, withParameters);
  }

  @Test
  public void signatureTimeStampToken() throws CodingException {
    // its attribute type is masked, so the value itself is encoded
    SEQUENCE token = new SEQUENCE();
    token.addComponent(new ObjectID("1.2.840.113549.1.7.2"));
    token.addComponent(new OCTET_STRING(new byte[] { 9, 8, 7 }));
    SignatureTimeStampToken value = new SignatureTimeStampToken(token);

    ASN1Object decoded = DerCoder.decode(DerCoder.encode(value.toASN1Object()));
    assertEquals(value, new SignatureTimeStampToken(decoded));
  }
}
