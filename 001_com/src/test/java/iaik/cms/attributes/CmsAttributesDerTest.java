package iaik.cms.attributes;

import static org.junit.Assert.assertEquals;

import java.util.Date;

import org.junit.Test;

import iaik.asn1.ASN;
import iaik.asn1.CodingException;
import iaik.asn1.DerCoder;
import iaik.asn1.ObjectID;
import iaik.asn1.structures.Attribute;
import iaik.asn1.structures.AttributeValue;

/** Each CMS attribute encodes to DER as an Attribute and decodes back to an equal value. */
public class CmsAttributesDerTest {

  private static void assertRoundTrip(AttributeValue value) throws CodingException {
    byte[] der = DerCoder.encode(new Attribute(value).toASN1Object());
    // the bytes are a standard Attribute ::= SEQUENCE { type, SET OF value }
    org.bouncycastle.asn1.cms.Attribute bc = org.bouncycastle.asn1.cms.Attribute.getInstance(der);
    assertEquals(value.getAttributeType().getID(), bc.getAttrType().getId());

    Attribute decoded = new Attribute(DerCoder.decode(der));
    assertEquals(value.getAttributeType(), decoded.getType());
    assertEquals(value, decoded.getAttributeValue());
  }

  @Test
  public void contentType() throws CodingException {
    assertRoundTrip(new CMSContentType(new ObjectID("1.2.840.113549.1.7.1")));
  }

  @Test
  public void messageDigest() throws CodingException {
    assertRoundTrip(new CMSMessageDigest(new byte[] { 1, 2, 3, 4, 5, 6, 7, 8, 9, 10 }));
  }

  @Test
  public void signingTime() throws CodingException {
    assertRoundTrip(new SigningTime(new Date(1700000000000L)));
    assertRoundTrip(new SigningTime(new Date(2900000000000L), ASN.GeneralizedTime));
  }
}
