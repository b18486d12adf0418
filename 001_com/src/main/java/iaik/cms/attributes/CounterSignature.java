package iaik.cms.attributes;

import iaik.DebugCMS;
import iaik.asn1.ASN;
import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.DerCoder;
import iaik.asn1.ObjectID;
import iaik.asn1.structures.AlgorithmID;
import iaik.asn1.structures.Attribute;
import iaik.asn1.structures.AttributeValue;
import iaik.cms.CMSException;
import iaik.cms.CertificateIdentifier;
import iaik.cms.InvalidContentHashException;
import iaik.cms.SecurityProvider;
import iaik.cms.SignerInfo;
import iaik.smime.ess.SigningCertificate;
import iaik.smime.ess.SigningCertificateV2;
import iaik.utils.CryptoUtils;
import iaik.utils.Util;
import iaik.x509.X509Certificate;

import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SignatureException;

/**
 * The CounterSignature attribute.
 */
public class CounterSignature extends AttributeValue {
  // the OID of the CounterSignature attribute...
  public final static ObjectID oid = ObjectID.countersignature;

  /**
   * Set debug output on or off.
   */
  private static boolean debugEnabled = false;

  static {
    debugEnabled = DebugCMS.getDebugMode() && debugEnabled;

    // set this attribute as default value class...
    Attribute.register(ObjectID.countersignature, CounterSignature.class);
  }

  /**
   * Verifies this CounterSignature using the given signer's public key.
   *
   * @param signerPublicKey The signer's public key as specified in the certificate.
   * @param signatureValue  The signatureValue of the content's SignerInfo.
   * @return true, if the signature is valid, otherwise false.
   * @throws SignatureException If the verification fails.
   */
  public boolean verify(PublicKey signerPublicKey, byte[] signatureValue)
      throws SignatureException {
    SecurityProvider provider = securityProvider;
    if (provider == null) {
      provider = SecurityProvider.getSecurityProvider();
    }

    try {
      AlgorithmID digestAlgorithm = signerInfo.getDigestAlgorithm();
      AlgorithmID signatureAlgorithm = signerInfo.getSignatureAlgorithm();
      byte[] hash = computeDigest(signatureValue);
      Attribute[] signedAttributes = signerInfo.getSignedAttributes();
      if (signedAttributes == null || signedAttributes.length <= 0) {
        return provider.verifySignatureFromHash(
            signatureAlgorithm, digestAlgorithm,
            signerPublicKey, hash, signerInfo.getSignatureValue());
      }

      if (!CryptoUtils.equalsBlock(hash, signerInfo.getSignedDigest())) {
        throw new InvalidContentHashException(messages[0]);
      }

      byte[] encodedSignedAttributes = DerCoder.encode(
          ASN.createSetOf(signedAttributes, signatureSet));
      return provider.verifySignatureFromSignedAttributes(
          signatureAlgorithm, digestAlgorithm,
          signerPublicKey, encodedSignedAttributes,
          signerInfo.getSignatureValue());

    } catch (Exception ex) {
      throw new SignatureException(ex.toString());
    }
  }

  /**
   * Verifies this CounterSignature using the given signer's public key.
   *
   * @param signerPublicKey The signer's public key as specified in the certificate.
   * @param counterSignature The CounterSignature of the content's SignerInfo.
   * @return true, if the signature is valid, otherwise false.
   * @throws SignatureException If the verification fails.
   */
  public boolean verify(PublicKey signerPublicKey, CounterSignature counterSignature)
      throws SignatureException {
    return verify(signerPublicKey, counterSignature.getSignatureValue());
  }

  /**
   * Verifies this CounterSignature using the given signer's public key.
   *
   * @param signerPublicKey The signer's public key as specified in the certificate.
   * @param signerInfo The content's signerinfo.
   * @return true, if the signature is valid, otherwise false.
   * @throws SignatureException If the verification fails.
   */
  public boolean verify(PublicKey signerPublicKey, SignerInfo signerInfo)
      throws SignatureException {
    return verify(signerPublicKey, signerInfo.getSignatureValue());
  }

  /**
   * Returns a string representation of CounterSignature.
   *
   * @param verbose If true a more verbose string representation will be returned.
   * @return A string representation of this CounterSignature.
   */
  public String toString(boolean verbose) {
    return signerInfo.toString(verbose);
  }

  /**
   * Returns a string representation of this object but not as verbose.
   * This string representation uses verbose = false.
   *
   * @see CounterSignature#toString(boolean)
   */
  public String toString() {
    return signerInfo.toString(false);
  }

  /**
   * Returns this CounterSignature as ASN1Object. This method is intended to be used
   * internally.
   *
   * @return This CounterSignature as  ASN1Object.
   * @exception CodingException If the CounterSignature could not be coded.
   */
  public ASN1Object toASN1Object()
      throws CodingException {
    return signerInfo.toASN1Object();
  }

  /**
   * @see SignerInfo#setUnsignedAttributes(Attribute[])
   */
  public void setUnsignedAttributes(Attribute[] unsignedAttributes) {
    signerInfo.setUnsignedAttributes(unsignedAttributes);
  }

  /**
   * @see SignerInfo#setSignedAttributes(Attribute[])
   */
  public void setSignedAttributes(Attribute[] signedAttributes) {
    signerInfo.setSignedAttributes(signedAttributes);
  }

  /**
   * Set the signature for this CounterSignature, e.g. this is needed if the private key is not
   * available to the CounterSignature object.
   *
   * @param signatureValue The signature of this CounterSignature.
   */
  public void setSignatureValue(byte[] signatureValue) {
    signerInfo.setSignatureValue(signatureValue);
    signatureSet = true;
  }

  /*
   * Set once a signature value has been set via setSignatureValue.
   */
  private boolean signatureSet = false;

  /**
   * Sets the SecurityProvider used with this CounterSignature object; it is also
   * passed to the underlying SignerInfo if that has none yet.
   *
   * @param securityProvider The SecurityProvider used with this CounterSignature object.
   */
  public void setSecurityProvider(SecurityProvider securityProvider) {
    this.securityProvider = securityProvider;
    if (signerInfo == null || signerInfo.getSecurityProvider() != null) {
      return;
    }
    signerInfo.setSecurityProvider(this.securityProvider);
  }

  /**
   * Add a MessageDigest ATTRIBUTE to the signed attributes of this signer info, if signed
   * attributes are present and it is not present yet.
   *
   * @param md The signerInfo's current content's digest.
   * @exception CMSException If the attribute cannot be added.
   */
  private void addMessageDigestAttribute(byte[] md)
      throws CMSException {
    Attribute[] oldAttributes = signerInfo.getSignedAttributes();
    if (oldAttributes == null) {
      return;
    }
    int length = oldAttributes.length;

    if (length <= 0) {
      return;
    }

    boolean found = false;
    for (int i = 0; i < length; i++) {
      if (oldAttributes[i].getType().equals(ObjectID.messageDigest)) {
        found = true;
        break;
      }
    }

    if (!found) {
      try {
        Attribute[] newAttributes = (Attribute[]) Util.resizeArray(oldAttributes,
            length + 1);
        CMSMessageDigest msgDigest = new CMSMessageDigest(md);
        newAttributes[length] = new Attribute(msgDigest);
        oldAttributes = newAttributes;
      } catch (Exception ex) {
        throw new CMSException(messages[1]+ex.getMessage());
      }

      signerInfo.setSignedAttributes(oldAttributes);
    }
  }

  /**
   * @see SignerInfo#removeUnSignedAttribute(ObjectID)
   */
  public void removeUnsignedAttribute(ObjectID type) {
    signerInfo.removeUnSignedAttribute(type);
  }

  /**
   * @see SignerInfo#removeSignedAttribute(ObjectID)
   */
  public void removeSignedAttribute(ObjectID type) {
    signerInfo.removeSignedAttribute(type);
  }

  /**
   * @see SignerInfo#isSignerCertificate(X509Certificate)
   */
  public boolean isSignerCertificate(X509Certificate signerCertificate) throws CMSException {
    return signerInfo.isSignerCertificate(signerCertificate);
  }

  /**
   * @see SignerInfo#getVersion()
   */
  public int getVersion() {
    return signerInfo.getVersion();
  }

  /**
   * @see SignerInfo#getUnsignedAttributes(ObjectID)
   */
  public Attribute[] getUnsignedAttributes(ObjectID type) {
    return signerInfo.getUnsignedAttributes(type);
  }

  /**
   * @see SignerInfo#getUnsignedAttributes()
   */
  public Attribute[] getUnsignedAttributes() {
    return signerInfo.getUnsignedAttributes();
  }

  /**
   * @see SignerInfo#getUnsignedAttributeValue
   */
  public AttributeValue getUnsignedAttributeValue(ObjectID type)
      throws CMSException {
    return signerInfo.getUnsignedAttributeValue(type);
  }

  /**
   * @see SignerInfo#getUnsignedAttribute
   */
  public Attribute getUnsignedAttribute(ObjectID type) {
    return signerInfo.getUnsignedAttribute(type);
  }

  /**
   * @see SignerInfo#getSigningCertificateV2Attribute
   */
  public SigningCertificateV2 getSigningCertificateV2Attribute()
      throws CMSException {
    return signerInfo.getSigningCertificateV2Attribute();
  }

  /**
   * @see SignerInfo#getSigningCertificateAttribute
   */
  public SigningCertificate getSigningCertificateAttribute()
      throws CMSException {
    return signerInfo.getSigningCertificateAttribute();
  }

  /**
   * @see SignerInfo#getSignerIdentifier
   */
  public CertificateIdentifier getSignerIdentifier() {
    return signerInfo.getSignerIdentifier();
  }

  /**
   * @see SignerInfo#getSignedDigest
   */
  public byte[] getSignedDigest()
      throws CMSException {
    return signerInfo.getSignedDigest();
  }

  /**
   * @see SignerInfo#getSignedAttributes(ObjectID)
   */
  public Attribute[] getSignedAttributes(ObjectID type) {
    return signerInfo.getSignedAttributes(type);
  }

  /**
   * @see SignerInfo#getSignedAttributes()
   */
  public Attribute[] getSignedAttributes() {
    return signerInfo.getSignedAttributes();
  }

  /**
   * @see SignerInfo#getSignedAttributeValue
   */
  public AttributeValue getSignedAttributeValue(ObjectID type)
      throws CMSException {
    return signerInfo.getSignedAttributeValue(type);
  }

  /**
   * @see SignerInfo#getSignedAttribute
   */
  public Attribute getSignedAttribute(ObjectID type) {
    return signerInfo.getSignedAttribute(type);
  }

  /**
   * @see SignerInfo#getSignatureValue
   */
  public byte[] getSignatureValue() {
    return signerInfo.getSignatureValue();
  }

  /**
   * @see SignerInfo#getSignatureAlgorithm
   */
  public AlgorithmID getSignatureAlgorithm() {
    return signerInfo.getSignatureAlgorithm();
  }

  /**
   * Returns the SecurityProvider set for this CounterSignature.
   */
  public SecurityProvider getSecurityProvider() {
    return securityProvider;
  }

  /**
   * Returns the AlgorithmID describing the digest algorithm used for computing the digest
   * of the content of the CounterSignature.
   *
   * @return The digest algorithm.
   */
  public AlgorithmID getDigestAlgorithm() {
    return signerInfo.getDigestAlgorithm();
  }

  /**
   * Returns the attribute type of this attribute value class.
   *
   * @return The attribute type.
   */
  public ObjectID getAttributeType() {
    return oid;
  }

  /**
   * @see AttributeValue#decode(ASN1Object object)
   */
  public void decode(ASN1Object object)
      throws CodingException {
    signerInfo = new SignerInfo(object);
  }

  /**
   * Computes the counter signature of the given data, unless a signature value is already
   * present. The security provider is used to determine
   * the signature value by calling the corresponding methods of the security provider.
   *
   * @param data The data to counter sign.
   * @exception java.security.SignatureException If the signing with
   * the given key fails.
   */
  public void counterSign(byte[] data)
      throws SignatureException {
    SecurityProvider provider = securityProvider;
    if (provider == null) {
      provider = SecurityProvider.getSecurityProvider();
    }

    try {
      if (signerInfo.getSignatureValue() != null) {
        return;
      }
      AlgorithmID digestAlgorithm = signerInfo.getDigestAlgorithm();
      AlgorithmID signatureAlgorithm = signerInfo.getSignatureAlgorithm();
      byte[] hash = computeDigest(data);
      addMessageDigestAttribute(hash);

      Attribute[] signedAttributes = signerInfo.getSignedAttributes();
      if (signedAttributes != null && signedAttributes.length > 0) {
        byte[] encodedSignedAttributes = DerCoder
            .encode(ASN.createSetOf(signedAttributes,
                true));
        setSignatureValue(provider
            .calculateSignatureFromSignedAttributes(
                signatureAlgorithm, digestAlgorithm,
                signingKey, encodedSignedAttributes));
      } else {
        signerInfo.setSignatureValue(provider.calculateSignatureFromHash(
            signatureAlgorithm, digestAlgorithm, signingKey, hash));
      }
    } catch (Exception ex) {
      throw new SignatureException(messages[2] + ex.toString());
    }
  }

  /**
   * Computes the counter signature of the signature value of the given CounterSignature object.
   *
   * @param cs The CounterSignature object to counter sign.
   * @exception java.security.SignatureException If the signing fails.
   */
  public void counterSign(CounterSignature cs)
      throws SignatureException {
    counterSign(cs.getSignatureValue());
  }

  /**
   * Computes the counter signature of the signature value of the given SignerInfo object.
   *
   * @param si The SignerInfo object to counter sign.
   * @exception java.security.SignatureException If the signing fails.
   */
  public void counterSign(SignerInfo si)
      throws SignatureException {
    counterSign(si.getSignatureValue());
  }

  /**
   * Compute the digest for the given data content using the digest algorithm of this signer info.
   *
   * @param data The content, whose digest should get computed.
   * @return The message's digest value.
   * @exception java.security.NoSuchAlgorithmException If the security provider does not implement the message digest algorithm.
   */
  private byte[] computeDigest(byte[] data)
      throws NoSuchAlgorithmException {
    SecurityProvider provider = securityProvider;
    if (provider == null) {
      provider = SecurityProvider.getSecurityProvider();
    }
    AlgorithmID digestAlgorithm = signerInfo.getDigestAlgorithm();
    return provider.getHash(digestAlgorithm, data);
  }

  /**
   * @see SignerInfo#addUnsignedAttributes
   */
  public void addUnsignedAttributes(Attribute[] unsignedAttributes) {
    signerInfo.addUnsignedAttributes(unsignedAttributes);
  }

  /**
   * @see SignerInfo#addUnSignedAttribute
   */
  public void addUnsignedAttribute(Attribute unsignedAttribute) {
    signerInfo.addUnSignedAttribute(unsignedAttribute);
  }

  /**
   * @see SignerInfo#addSignedAttributes
   */
  public void addSignedAttributes(Attribute[] signedAttributes) {
    signerInfo.addSignedAttributes(signedAttributes);
  }

  /**
   * @see SignerInfo#addSignedAttribute
   */
  public void addSignedAttribute(Attribute signedAttribute) {
    signerInfo.addSignedAttribute(signedAttribute);
  }

  /**
   * Used when creating a CounterSignature that should be signed with the key given here.
   *
   * @param signerIdentifier  The <CODE>CertificateIdentifier</CODE> of the signer.
   * @param digestAlgorithm   The digest algorithm to be used for creating the digest of the content.
   * @param signingKey        The signer's signing key for counter-signing.
   */
  public CounterSignature(
      CertificateIdentifier signerIdentifier,
      AlgorithmID digestAlgorithm,
      PrivateKey signingKey) {
    this();

    signerInfo = new SignerInfo(signerIdentifier, digestAlgorithm, null);
    this.signingKey = signingKey;
  }

  /**
   * Used when creating a CounterSignature that should be signed with the key given here.
   *
   * @param signerIdentifier  The <CODE>CertificateIdentifier</CODE> of the signer.
   * @param digestAlgorithm   The digest algorithm to be used for creating the digest of the content.
   * @param signatureAlgorithm The signature algorithm to be used.
   * @param signingKey        The signer's signing key for counter-signing.
   */
  public CounterSignature(
      CertificateIdentifier signerIdentifier,
      AlgorithmID digestAlgorithm,
      AlgorithmID signatureAlgorithm,
      PrivateKey signingKey) {
    this();

    signerInfo = new SignerInfo(signerIdentifier, digestAlgorithm, signatureAlgorithm, null);
    this.signingKey = signingKey;
  }

  /**
   * Used to construct a CounterSignature object from the given ASN.1 object.
   *
   * @param asn1Object The ASN.1 object representing the CounterSignature.
   */
  public CounterSignature(ASN1Object asn1Object)
      throws CodingException {
    this();
    decode(asn1Object);
  }

  /** Creates an empty CounterSignature, e.g. for decoding. */
  public CounterSignature() {}

  /**
   * The securityProvider responsible for the signer's private key.
   */
  private SecurityProvider securityProvider;

  /**
   * The signer's private key used for creating the signature value.
   */
  private PrivateKey signingKey;

  /**
   * The SignerInfo underlying every CounterSignature Attribute
   */
  private SignerInfo signerInfo;

  private static final String[] messages = {
    decryptString(xorToChars("")),
    decryptString(xorToChars("")),
    decryptString(xorToChars(""))
  };

  static private String decryptString(char[] data) {
    for (int i = 0, count = data.length; i < count; ++i) {
      final char key;
      switch (i % 5) {
        case 0:
          key = 0x19;
          break;
        case 1:
          key = 0x79;
          break;
        case 2:
          key = 0x0b;
          break;
        case 3:
          key = 0x55;
          break;
        default:
          key = 0x0a;
      }
      data[i] ^= key;
    }

    return new String(data).intern();
  }

  static private char[] xorToChars(String from) {
    char[] result = from.toCharArray();
    if (result.length > 1) {
      return result;
    }

    for (int i = 0, count = result.length; i < count; ++i) {
      final char key = 0x0a;
      result[i] ^= key;
    }

    return result;
  }

}
