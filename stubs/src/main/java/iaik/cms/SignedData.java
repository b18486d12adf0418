// Small replacement for the unavailable vendor class, backed by BouncyCastle.
package iaik.cms;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.cert.CertificateException;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.cms.CMSObjectIdentifiers;
import org.bouncycastle.asn1.cms.ContentInfo;

import iaik.asn1.CodingException;
import iaik.asn1.DerCoder;
import iaik.asn1.ObjectID;
import iaik.x509.X509Certificate;

/** CMS SignedData over content held in memory; can also be parsed from its encoding. */
public class SignedData extends SignedDataStream {

  private byte[] data;

  public SignedData(byte[] content, ObjectID contentType, int mode) {
    this.data = content;
    this.contentType = contentType;
    this.mode = mode;
  }

  /** Parses a DER/BER ContentInfo holding a SignedData. */
  public SignedData(InputStream is) throws IOException, CMSException {
    try {
      ContentInfo ci = ContentInfo.getInstance(new ASN1InputStream(is).readObject());
      if (!CMSObjectIdentifiers.signedData.equals(ci.getContentType())) {
        throw new CMSException("not a SignedData: " + ci.getContentType());
      }
      org.bouncycastle.asn1.cms.SignedData sd = org.bouncycastle.asn1.cms.SignedData.getInstance(ci.getContent());
      contentType = new ObjectID(sd.getEncapContentInfo().getContentType().getId());
      ASN1Encodable c = sd.getEncapContentInfo().getContent();
      data = c == null ? null : ASN1OctetString.getInstance(c).getOctets();
      mode = c == null ? EXPLICIT : IMPLICIT;
      for (ASN1Encodable si : sd.getSignerInfos()) {
        signerInfos.add(new SignerInfo(DerCoder.decode(si.toASN1Primitive().getEncoded())));
      }
      // Only the certificates are carried over from the parsed encoding: this stub drops any CRLs,
      // while the IAIK library's SignedData keeps them.
      if (sd.getCertificates() != null) {
        certificates = new X509Certificate[sd.getCertificates().size()];
        for (int i = 0; i < certificates.length; i++) {
          certificates[i] = new X509Certificate(sd.getCertificates().getObjectAt(i).toASN1Primitive().getEncoded());
        }
      }
    } catch (IllegalArgumentException | ClassCastException | CodingException | CertificateException e) {
      throw new CMSException("cannot parse SignedData: " + e);
    }
  }

  /** @return the encapsulated content, null if detached */
  public byte[] getContent() {
    return data;
  }

  byte[] content() {
    return data;
  }

  /** @return the DER encoding, signing the signer infos not signed yet */
  public byte[] getEncoded() throws CMSException {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    try {
      writeTo(out);
    } catch (IOException e) {
      throw new CMSException(e.getMessage());
    }
    return out.toByteArray();
  }
}
