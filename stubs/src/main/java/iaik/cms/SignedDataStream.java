// Small replacement for the unavailable vendor class, backed by BouncyCastle.
package iaik.cms;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateEncodingException;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.cms.CMSObjectIdentifiers;
import org.bouncycastle.asn1.cms.ContentInfo;
import org.bouncycastle.asn1.x509.Certificate;

import iaik.asn1.CodingException;
import iaik.asn1.ObjectID;
import iaik.x509.X509Certificate;

/**
 * CMS SignedData (RFC 5652) over content read from a stream: {@link #writeTo} reads the content, digests
 * it, lets the encode listener act before and after the signer infos sign, and writes the DER ContentInfo.
 */
public class SignedDataStream {

  /** The content is carried inside the SignedData. */
  public static final int IMPLICIT = 1;
  /** The content is carried elsewhere (detached signature). */
  public static final int EXPLICIT = 2;

  ObjectID contentType;
  int mode;
  InputStream content;
  List<SignerInfo> signerInfos = new ArrayList<>();
  X509Certificate[] certificates;
  private DefaultSDSEncodeListener encodeListener;

  SignedDataStream() {
  }

  public SignedDataStream(InputStream content, ObjectID contentType, int mode) {
    this.content = content;
    this.contentType = contentType;
    this.mode = mode;
  }

  /** @throws NoSuchAlgorithmException if the signer's digest algorithm is not available */
  public void addSignerInfo(SignerInfo signerInfo) throws NoSuchAlgorithmException {
    signerInfo.getDigestAlgorithm().getMessageDigestInstance();
    signerInfos.add(signerInfo);
  }

  public void setSignerInfos(SignerInfo[] infos) throws NoSuchAlgorithmException {
    signerInfos = new ArrayList<>();
    for (SignerInfo si : infos) {
      addSignerInfo(si);
    }
  }

  public SignerInfo[] getSignerInfos() {
    return signerInfos.toArray(new SignerInfo[0]);
  }

  public X509Certificate[] getCertificates() {
    return certificates;
  }

  public void setCertificates(X509Certificate[] certificates) {
    this.certificates = certificates;
  }

  public void setSDSEncodeListener(DefaultSDSEncodeListener listener) {
    this.encodeListener = listener;
  }

  /**
   * This stub reads the whole content into memory before hashing, while the IAIK library's
   * SignedDataStream digests the content as it streams through.
   */
  byte[] content() throws IOException {
    return content.readAllBytes();
  }

  /** Signs the content and writes the SignedData, wrapped in a ContentInfo, in DER. */
  public void writeTo(OutputStream os) throws IOException, CMSException {
    byte[] data = content();
    if (data == null) {
      throw new CMSException("no content to sign");
    }
    if (encodeListener != null) {
      encodeListener.beforeComputeSignature(this);
    }
    SecurityProvider provider = SecurityProvider.getSecurityProvider();
    for (SignerInfo si : signerInfos) {
      try {
        si.sign(contentType, provider.getHash(si.getDigestAlgorithm(), data));
      } catch (NoSuchAlgorithmException e) {
        throw new CMSException(e.getMessage());
      }
    }
    if (encodeListener != null) {
      encodeListener.afterComputeSignature(this);
    }
    Set<ASN1Encodable> digestAlgorithms = new LinkedHashSet<>();
    ASN1EncodableVector infos = new ASN1EncodableVector();
    ASN1EncodableVector certs = new ASN1EncodableVector();
    try {
      for (SignerInfo si : signerInfos) {
        digestAlgorithms.add(SignerInfo.identifierOf(si.getDigestAlgorithm()));
        infos.add(si.toBC());
      }
      for (int i = 0; certificates != null && i < certificates.length; i++) {
        certs.add(Certificate.getInstance(certificates[i].getEncoded()));
      }
    } catch (CodingException | CertificateEncodingException e) {
      throw new CMSException(e.getMessage());
    }
    ContentInfo encapsulated = new ContentInfo(new ASN1ObjectIdentifier(contentType.getID()),
        mode == IMPLICIT ? new DEROctetString(data) : null);
    // The CRL field is always written as absent here, while the IAIK library's SignedDataStream
    // can carry CRLs.
    org.bouncycastle.asn1.cms.SignedData sd = new org.bouncycastle.asn1.cms.SignedData(
        new DERSet(digestAlgorithms.toArray(new ASN1Encodable[0])), encapsulated,
        certs.size() == 0 ? null : new DERSet(certs), null, new DERSet(infos));
    os.write(new ContentInfo(CMSObjectIdentifiers.signedData, sd).getEncoded(ASN1Encoding.DER));
  }

  public String toString(boolean detailed) {
    StringBuilder sb = new StringBuilder("SignedData of ").append(contentType)
        .append(mode == IMPLICIT ? ", content included" : ", content detached");
    for (SignerInfo si : signerInfos) {
      sb.append(detailed ? "\n  " : "; ").append(si.toString(detailed));
    }
    return sb.toString();
  }

  public String toString() {
    return toString(false);
  }
}
