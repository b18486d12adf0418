// Small replacement for the unavailable vendor class, backed by BouncyCastle.
package iaik.cms;

import java.io.IOException;
import java.security.PrivateKey;
import java.util.ArrayList;
import java.util.List;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1Set;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.operator.DefaultAlgorithmNameFinder;

import iaik.asn1.ASN;
import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.DerCoder;
import iaik.asn1.OCTET_STRING;
import iaik.asn1.ObjectID;
import iaik.asn1.structures.AlgorithmID;
import iaik.asn1.structures.Attribute;
import iaik.asn1.structures.AttributeValue;
import iaik.smime.ess.SigningCertificate;
import iaik.smime.ess.SigningCertificateV2;
import iaik.x509.X509Certificate;

/**
 * CMS SignerInfo (RFC 5652) identified by issuer and serial number. It is signed by the SignedData it is
 * added to; with signed attributes, contentType and messageDigest are added there.
 */
public class SignerInfo {

  private static final AlgorithmID[] KNOWN = { AlgorithmID.sha1, AlgorithmID.sha224, AlgorithmID.sha256,
      AlgorithmID.sha384, AlgorithmID.sha512, AlgorithmID.md5, AlgorithmID.ripeMd160, AlgorithmID.rsaEncryption };

  private CertificateIdentifier signerIdentifier;
  private AlgorithmID digestAlgorithm;
  private AlgorithmID signatureAlgorithm;
  private List<Attribute> signedAttributes;
  private List<Attribute> unsignedAttributes;
  private byte[] signatureValue;
  private byte[] digest;
  private PrivateKey privateKey;
  private SecurityProvider securityProvider;

  /** A signer using RSA (PKCS#1 v1.5) signatures. */
  public SignerInfo(CertificateIdentifier signerIdentifier, AlgorithmID digestAlgorithm, PrivateKey privateKey) {
    this(signerIdentifier, digestAlgorithm, AlgorithmID.rsaEncryption, privateKey);
  }

  public SignerInfo(CertificateIdentifier signerIdentifier, AlgorithmID digestAlgorithm,
      AlgorithmID signatureAlgorithm, PrivateKey privateKey) {
    this.signerIdentifier = signerIdentifier;
    this.digestAlgorithm = digestAlgorithm;
    this.signatureAlgorithm = signatureAlgorithm;
    this.privateKey = privateKey;
  }

  public SignerInfo(ASN1Object obj) throws CodingException {
    try {
      org.bouncycastle.asn1.cms.SignerInfo si = org.bouncycastle.asn1.cms.SignerInfo.getInstance(DerCoder.encode(obj));
      // This stub reads only issuerAndSerialNumber signer identifiers and rejects a
      // subjectKeyIdentifier with a CodingException, while the IAIK library reads such a signer as
      // a SubjectKeyID.
      if (si.getSID().isTagged()) {
        throw new CodingException("only issuerAndSerialNumber signer identifiers are supported");
      }
      signerIdentifier = new IssuerAndSerialNumber(
          org.bouncycastle.asn1.cms.IssuerAndSerialNumber.getInstance(si.getSID().getId()));
      digestAlgorithm = algorithmOf(si.getDigestAlgorithm());
      signatureAlgorithm = algorithmOf(si.getDigestEncryptionAlgorithm());
      signedAttributes = attributesOf(si.getAuthenticatedAttributes());
      unsignedAttributes = attributesOf(si.getUnauthenticatedAttributes());
      signatureValue = si.getEncryptedDigest().getOctets();
    } catch (IllegalArgumentException | IOException e) {
      throw new CodingException("not a SignerInfo: " + e.getMessage(), e);
    }
  }

  private static AlgorithmID algorithmOf(AlgorithmIdentifier id) {
    String oid = id.getAlgorithm().getId();
    for (AlgorithmID known : KNOWN) {
      if (known.getAlgorithm().getID().equals(oid)) {
        return known;
      }
    }
    String name = new DefaultAlgorithmNameFinder().getAlgorithmName(id.getAlgorithm());
    return new AlgorithmID(oid, name, name);
  }

  static AlgorithmIdentifier identifierOf(AlgorithmID id) {
    ASN1ObjectIdentifier oid = new ASN1ObjectIdentifier(id.getAlgorithm().getID());
    // RSA algorithms carry NULL parameters, digests none
    return oid.on(new ASN1ObjectIdentifier("1.2.840.113549.1.1")) ? new AlgorithmIdentifier(oid, DERNull.INSTANCE)
        : new AlgorithmIdentifier(oid);
  }

  private static List<Attribute> attributesOf(ASN1Set set) throws CodingException, IOException {
    if (set == null) {
      return null;
    }
    List<Attribute> list = new ArrayList<>();
    for (ASN1Encodable e : set) {
      list.add(new Attribute(DerCoder.decode(e.toASN1Primitive().getEncoded())));
    }
    return list;
  }

  private static ASN1Set setOf(List<Attribute> list) throws CodingException {
    return list == null ? null
        : ASN1Set.getInstance(DerCoder.encode(ASN.createSetOf(list.toArray(new Attribute[0]), true)));
  }

  /**
   * Adds contentType and the messageDigest of the content to the signed attributes (if there are any) and
   * signs with the private key, unless already signed or there is no key (to be signed elsewhere).
   */
  void sign(ObjectID contentType, byte[] contentDigest) throws CMSException {
    digest = contentDigest;
    try {
      if (signedAttributes != null) {
        if (getSignedAttribute(ObjectID.contentType) == null) {
          addSignedAttribute(new Attribute(ObjectID.contentType, new ASN1Object[] { contentType }));
        }
        removeSignedAttribute(ObjectID.messageDigest);
        addSignedAttribute(new Attribute(ObjectID.messageDigest, new ASN1Object[] { new OCTET_STRING(digest) }));
      }
      if (signatureValue != null || privateKey == null) {
        return;
      }
      SecurityProvider p = securityProvider != null ? securityProvider : SecurityProvider.getSecurityProvider();
      signatureValue = signedAttributes == null
          ? p.calculateSignatureFromHash(signatureAlgorithm, digestAlgorithm, privateKey, digest)
          : p.calculateSignatureFromSignedAttributes(signatureAlgorithm, digestAlgorithm, privateKey,
              DerCoder.encode(ASN.createSetOf(getSignedAttributes(), true)));
    } catch (Exception e) {
      throw new CMSException("cannot sign: " + e);
    }
  }

  org.bouncycastle.asn1.cms.SignerInfo toBC() throws CodingException {
    if (signatureValue == null) {
      throw new CodingException("SignerInfo not signed yet");
    }
    return new org.bouncycastle.asn1.cms.SignerInfo(signerIdentifier.toSignerIdentifier(),
        identifierOf(digestAlgorithm), setOf(signedAttributes), identifierOf(signatureAlgorithm),
        new DEROctetString(signatureValue), setOf(unsignedAttributes));
  }

  public ASN1Object toASN1Object() throws CodingException {
    try {
      return DerCoder.decode(toBC().getEncoded());
    } catch (IOException e) {
      throw new CodingException(e.getMessage(), e);
    }
  }

  public int getVersion() {
    return signerIdentifier.toSignerIdentifier().isTagged() ? 3 : 1;
  }

  public CertificateIdentifier getSignerIdentifier() {
    return signerIdentifier;
  }

  public boolean isSignerCertificate(X509Certificate cert) throws CMSException {
    return signerIdentifier.identifiesCert(cert);
  }

  public AlgorithmID getDigestAlgorithm() {
    return digestAlgorithm;
  }

  public AlgorithmID getSignatureAlgorithm() {
    return signatureAlgorithm;
  }

  public byte[] getSignatureValue() {
    return signatureValue;
  }

  public void setSignatureValue(byte[] signatureValue) {
    this.signatureValue = signatureValue;
  }

  public SecurityProvider getSecurityProvider() {
    return securityProvider;
  }

  public void setSecurityProvider(SecurityProvider securityProvider) {
    this.securityProvider = securityProvider;
  }

  /** @return the content digest computed when this signer signed */
  public byte[] getDigest() throws CMSException {
    if (digest == null) {
      throw new CMSException("digest not computed");
    }
    return digest;
  }

  /** @return the value of the messageDigest signed attribute */
  public byte[] getSignedDigest() throws CMSException {
    Attribute a = getSignedAttribute(ObjectID.messageDigest);
    try {
      if (a != null) {
        return (byte[]) rawValueOf(a).getValue();
      }
    } catch (CodingException | ClassCastException e) {
      throw new CMSException("bad messageDigest attribute: " + e);
    }
    throw new CMSException("no messageDigest attribute");
  }

  private static ASN1Object rawValueOf(Attribute a) throws CodingException {
    return a.toASN1Object().getComponentAt(1).getComponentAt(0);
  }

  public SigningCertificate getSigningCertificateAttribute() throws CMSException {
    Attribute a = getSignedAttribute(ObjectID.signingCertificate);
    try {
      return a == null ? null : new SigningCertificate(rawValueOf(a));
    } catch (CodingException e) {
      throw new CMSException(e.getMessage());
    }
  }

  public SigningCertificateV2 getSigningCertificateV2Attribute() throws CMSException {
    Attribute a = getSignedAttribute(SigningCertificateV2.oid);
    try {
      return a == null ? null : new SigningCertificateV2(rawValueOf(a));
    } catch (CodingException e) {
      throw new CMSException(e.getMessage());
    }
  }

  public Attribute[] getSignedAttributes() {
    return signedAttributes == null ? null : signedAttributes.toArray(new Attribute[0]);
  }

  public Attribute[] getSignedAttributes(ObjectID type) {
    return select(signedAttributes, type);
  }

  public Attribute getSignedAttribute(ObjectID type) {
    Attribute[] a = select(signedAttributes, type);
    return a == null ? null : a[0];
  }

  public AttributeValue getSignedAttributeValue(ObjectID type) throws CMSException {
    return valueOf(getSignedAttribute(type));
  }

  public void setSignedAttributes(Attribute[] attributes) {
    signedAttributes = attributes == null ? null : new ArrayList<>(List.of(attributes));
  }

  public void addSignedAttribute(Attribute attribute) {
    addSignedAttributes(new Attribute[] { attribute });
  }

  public void addSignedAttributes(Attribute[] attributes) {
    signedAttributes = add(signedAttributes, attributes);
  }

  public void removeSignedAttribute(ObjectID type) {
    remove(signedAttributes, type);
  }

  public Attribute[] getUnsignedAttributes() {
    return unsignedAttributes == null ? null : unsignedAttributes.toArray(new Attribute[0]);
  }

  public Attribute[] getUnsignedAttributes(ObjectID type) {
    return select(unsignedAttributes, type);
  }

  public Attribute getUnsignedAttribute(ObjectID type) {
    Attribute[] a = select(unsignedAttributes, type);
    return a == null ? null : a[0];
  }

  public AttributeValue getUnsignedAttributeValue(ObjectID type) throws CMSException {
    return valueOf(getUnsignedAttribute(type));
  }

  public void setUnsignedAttributes(Attribute[] attributes) {
    unsignedAttributes = attributes == null ? null : new ArrayList<>(List.of(attributes));
  }

  public void addUnSignedAttribute(Attribute attribute) {
    addUnsignedAttributes(new Attribute[] { attribute });
  }

  public void addUnsignedAttributes(Attribute[] attributes) {
    unsignedAttributes = add(unsignedAttributes, attributes);
  }

  public void removeUnSignedAttribute(ObjectID type) {
    remove(unsignedAttributes, type);
  }

  private static AttributeValue valueOf(Attribute a) throws CMSException {
    try {
      return a == null ? null : a.getAttributeValue();
    } catch (CodingException e) {
      throw new CMSException(e.getMessage());
    }
  }

  private static Attribute[] select(List<Attribute> list, ObjectID type) {
    List<Attribute> found = new ArrayList<>();
    if (list != null) {
      for (Attribute a : list) {
        if (a.getType().equals(type)) {
          found.add(a);
        }
      }
    }
    return found.isEmpty() ? null : found.toArray(new Attribute[0]);
  }

  private static List<Attribute> add(List<Attribute> list, Attribute[] attributes) {
    List<Attribute> result = list == null ? new ArrayList<>() : list;
    result.addAll(List.of(attributes));
    return result;
  }

  private static void remove(List<Attribute> list, ObjectID type) {
    if (list != null) {
      list.removeIf(a -> a.getType().equals(type));
    }
  }

  public String toString(boolean detailed) {
    StringBuilder sb = new StringBuilder("SignerInfo ").append(signerIdentifier).append(", ")
        .append(digestAlgorithm).append('/').append(signatureAlgorithm);
    if (detailed) {
      sb.append(", signed attributes ").append(types(signedAttributes))
          .append(", unsigned attributes ").append(types(unsignedAttributes));
    }
    return sb.toString();
  }

  private static Object types(List<Attribute> list) {
    return list == null ? "none" : list.stream().map(Attribute::getType).toList();
  }

  public String toString() {
    return toString(false);
  }
}
