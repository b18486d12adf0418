package iaik.smime.ess.utils;

import iaik.DebugCMS;
import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.DerCoder;
import iaik.asn1.ObjectID;
import iaik.asn1.structures.Attribute;
import iaik.asn1.structures.AttributeValue;
import iaik.asn1.structures.GeneralName;
import iaik.asn1.structures.GeneralNames;
import iaik.cms.SignerInfo;
import iaik.smime.SignedContent;
import iaik.smime.ess.ESSException;
import iaik.smime.ess.ESSSecurityLabel;
import iaik.smime.ess.EquivalentLabels;
import iaik.smime.ess.MLExpansionHistory;
import iaik.smime.ess.ReceiptRequest;
import iaik.utils.CryptoUtils;

import java.io.ByteArrayInputStream;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Enumeration;
import java.util.Vector;

import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;

/**
 * This class provides a collection of useful static methods to extract objects from the
 * signed attributes of {@link SignerInfo SignerInfos}.
 * Furthermore this class provides conversion methods between the IAIK classes and the Java
 * classes in the java.security.cert package. 
 */
public class ESSUtil {

  /**
   * Debug flag.
   */
  private static boolean debugMode = false;
  
  /**
   * Parse email address to extract the address enclosed in angle brackets,
   * e.g. <b><code>&lt;jane.doe@mail.example&gt;</code></b>.
   *
   * @param emailAddress the email address to be parsed.
   *
   * @return the extracted email address.
   *
   * @exception NullPointerException if the passed address is <code>null</code>.
   */
  public static String parseAddress(String emailAddress) {
    if (emailAddress == null) {
      throw new NullPointerException(strings[7]);
    }
    int firstIndex = emailAddress.indexOf('<');
    int lastIndex  = emailAddress.indexOf('>');
    if (lastIndex == -1) {
      lastIndex = emailAddress.length();
    }
    return emailAddress.substring(firstIndex + 1, lastIndex);
  }
  
  
  /**
   * Inspects the passed SignerInfos array for SignerInfo objects that contain a signed
   * attribute with the given object ID.
   *
   * @param signerInfos the SignerInfos to be inspected.
   * @param oid the attribute's object ID.
   * @param required if <code>true</code> it is required that all signerInfo objects
   *                 holding a signed attribute of the given type contain attributes
   *                 of equal value.
   * @param strict if <code>true</code> it is required that all signerInfo objects 
   *               contain the attribute. 
   *               Only has an effect if <code>required</code> is <code>true</code>.
   *
   * @return the array with signerInfo objects which contain required signed attributes.
   *
   * @exception ESSException if 
   * <ul>
   *   <li>the attribute is required but not present.</li>
   *   <li>if <code>required</code> and <code>strict</code> is <code>true</code>
   *       but not all signed attributes are present.</li>
   *   <li>if <code>required</code> is <code>true</code>
   *       but the certified attribute of all signer infos is not equal.</li>
   * </ul>
   * @exception CodingException if the attribute value field contained but it could 
   *                            not be decoded.
   */
  public static SignerInfo[] getSignerInfosWithAttribute(SignerInfo[] signerInfos,
                                                         ObjectID oid,
                                                         boolean required,
                                                         boolean strict)
    throws ESSException, CodingException
  {
    Vector certifySigners = new Vector();
    AttributeValue attr = null;
    
    boolean missing = false; 
    int i = 0;
    while (i < signerInfos.length) {
      Attribute signedAttr = signerInfos[i].getSignedAttribute(oid);
      if (signedAttr != null) {
        attr = signedAttr.getAttributeValue();
        certifySigners.addElement(signerInfos[i]);
        if (attr != null) {
          break;
        }
        missing = true;
      }
      i++;
    }
    
    if (required && strict && i > 0) {
      throw new ESSException(oid.getName() + strings[2]);
    }
    
    // check the remaining signer infos against the found attribute value
    for (int j = i + 1; j < signerInfos.length; j++) {
      Attribute signedAttr = signerInfos[j].getSignedAttribute(oid);
      if (signedAttr != null) {
        if (attr != null) {
          if (required) {
            if (!attr.equals(signedAttr.getAttributeValue())) {
              throw new ESSException(strings[1] + oid.getName() + strings[0]);
            } 
          }
          if (missing) {
            throw new ESSException(strings[1] + oid.getName() + strings[0]);
          }
        }
        certifySigners.addElement(signerInfos[j]);
      } else if (required && strict) {
        throw new ESSException(oid.getName() + strings[2]);
      }
    }
    
    SignerInfo[] signed = new SignerInfo[certifySigners.size()];
    certifySigners.copyInto(signed);
    return signed;
  }
  
  /**
   * Inspects the passed SignerInfos array for SignerInfo objects that contain a signed
   * attribute with the given object ID.
   *
   * @param signerInfos the signerinfos to be inspected.
   * @param oid the attribute's object ID.
   * @param required if <code>true</code> it is required that all signerInfo objects
   *                 holding a signed attribute of the given type contain attributes
   *                 of equal value.
   *
   * @return the array with signerInfo objects which contain required signed attributes.
   *
   * @exception ESSException if 
   * <ul>
   *   <li>the attribute is required but not present.</li>
   *   <li>if <code>required</code> and <code>strict</code> is <code>true</code>
   *       but not all signed attributes are present.</li>
   *   <li>if <code>required</code> is <code>true</code>
   *       but the certified attribute of all signer infos is not equal.</li>
   * </ul>
   * @exception CodingException if the attribute value field contained but it could 
   *                            not be decoded.
   */
  public static SignerInfo[] getSignerInfosWithAttribute(SignerInfo[] signerInfos,
                                                         ObjectID oid,
                                                         boolean required)
    throws ESSException, CodingException
  {
    return getSignerInfosWithAttribute(signerInfos, oid, required, false);
  }
  
  /**
   * Inspects the signer infos of the passed signed content for signer info objects that 
   * contain a signed attribute with the given object ID.
   *
   * @param signedContent the signed content to be inspected.
   * @param oid the attribute's object ID.
   * @param required if <code>true</code> it is required that all signerInfo objects
   *                 holding a signed attribute of the given type contain attributes
   *                 of equal value.
   * @param strict if <code>true</code> it is required that all signerInfo objects 
   *               contain the attribute. 
   *               Only has an effect if <code>required</code> is <code>true</code>.
   *
   * @return the array with signerInfo objects which contain required signed attributes.
   *
   * @exception ESSException if 
   * <ul>
   *   <li>the attribute is required but not present.</li>
   *   <li>if <code>required</code> and <code>strict</code> is <code>true</code>
   *       but not all signed attributes are present.</li>
   *   <li>if <code>required</code> is <code>true</code>
   *       but the certified attribute of all signer infos is not equal.</li>
   * </ul>
   * @exception CodingException if the attribute value field contained but it could 
   *                            not be decoded.
   */
  public static SignerInfo[] getSignerInfosWithAttribute(SignedContent signedContent,
                                                         ObjectID oid,
                                                         boolean required,
                                                         boolean strict)
    throws ESSException, CodingException
  {
    return getSignerInfosWithAttribute(signedContent.getSignerInfos(), oid, required, strict);
  }
  
  /**
   * Inspects the signer infos of the passed signed content for signer info objects that 
   * contain a signed attribute with the given object ID.
   *
   * @param signedContent the signed content to be inspected.
   * @param oid the attribute's object ID.
   * @param required if <code>true</code> it is required that all signerInfo objects
   *                 holding a signed attribute of the given type contain attributes
   *                 of equal value.
   *
   * @return the array with signerInfo objects which contain required signed attributes.
   *
   * @exception ESSException if 
   * <ul>
   *   <li>the attribute is required but not present.</li>
   *   <li>if <code>required</code> and <code>strict</code> is <code>true</code>
   *       but not all signed attributes are present.</li>
   *   <li>if <code>required</code> is <code>true</code>
   *       but the certified attribute of all signer infos is not equal.</li>
   * </ul>
   * @exception CodingException if the attribute value field contained but it could 
   *                            not be decoded.
   */
  public static SignerInfo[] getSignerInfosWithAttribute(SignedContent signedContent,
                                                         ObjectID oid,
                                                         boolean required)
    throws ESSException, CodingException
  {
    return getSignerInfosWithAttribute(signedContent.getSignerInfos(), oid, required);
  }

  // 
  // getter for the attribute value field
  //
  
  /**
   * Inspects the signed attribute field of the passed signer info objects for the receipt 
   * request.
   *
   * @param signerInfos the signer infos to be checked.
   *
   * @return the first found receipt request or <code>null</code> if there was no receipt
   *               request in the signerInfos.
   *
   * @exception ESSException if
   * <ul>
   *   <li>there is more than one signer infos with receipt request and they are not equal. </li>
   * </ul>
   * @exception CodingException if the attribute value field contained but it could not be
   *                            decoded.
   */
  public static ReceiptRequest getReceiptRequest(SignerInfo[] signerInfos)
    throws ESSException, CodingException
  {
    AttributeValue attr = getAttributeValue(signerInfos, ReceiptRequest.oid, true);
    if (attr == null) {
      return null;
    }
    return (attr instanceof ReceiptRequest) ? (ReceiptRequest)attr :
                                              new ReceiptRequest(attr.toASN1Object());
  }

  /**
   * Inspects the signed attribute field of the passed signer info objects for the receipt request.
   *
   * @param signedContent the signed content to be checked.
   *
   * @return the first found receipt request inspecting the signer infos 
   *               of the signed content.
   *
   * @exception ESSException if
   * <ul>
   *   <li>there is more than one signer infos with receipt request and they are not equal. </li>
   * </ul>
   * @exception CodingException if the attribute value field contained
   *                            but it could not be decoded.
   */
  public static ReceiptRequest getReceiptRequest(SignedContent signedContent)
    throws ESSException, CodingException
  {
    return getReceiptRequest(signedContent.getSignerInfos());
  }
  
  /** 
   * Get the RFC822/Email addresses from the passed GeneralNames.
   *
   * @param generalNames the general names the mail addresses shall be retrieved from.
   *
   * @return the mail addresses extracted from the general names.
   */
  public static String[] getMailAddresses(GeneralNames[] generalNames) {
    Vector mailAddresses = new Vector();
    if (generalNames != null) {
      for (int i = 0; i < generalNames.length; i++) {
        for (Enumeration addresses = generalNames[i].getNames();
             addresses.hasMoreElements(); ) 
        {
          GeneralName name = (GeneralName)addresses.nextElement();
          if (name.getType() == GeneralName.rfc822Name) {
            mailAddresses.addElement(name.getName());
          }
        }
      }
    }
    String[] m = new String[mailAddresses.size()];
    mailAddresses.copyInto(m);
    return m;
  }
  
  /**
   * Get the RFC822/Email addresses from the passed GeneralNames.
   *
   * @param generalNames the general names the mail addresses shall be retrieved from.
   *
   * @return the mail addresses extracted from the general names.
   */
  public static String[] getMailAddresses(GeneralNames generalNames) {
    Vector mailAddresses = new Vector();
      
    if (generalNames == null) {
      String[] m = new String[mailAddresses.size()];
      mailAddresses.copyInto(m);
      return m;
    }
    
    for (Enumeration addresses = generalNames.getNames();
         addresses.hasMoreElements(); ) 
    {
      GeneralName name = (GeneralName)addresses.nextElement();
      if (name.getType() == GeneralName.rfc822Name) {
        mailAddresses.addElement(name.getName());
      }
    }
    String[] m = new String[mailAddresses.size()];
    mailAddresses.copyInto(m);
    return m;
  }
  
  
  /**
   * Inspects the signed attribute field of the passed signer info objects 
   * for the mail list expansion history.
   *
   * @param signerInfos the signer infos to be checked.
   *
   * @return the first found mail list expansion history inspecting 
   *               the signer infos of the signed content.
   *
   * @exception ESSException if
   * <ul>
   *   <li>there is more than one signer info with ML expansion history and they are not equal.</li>
   * </ul>
   * @exception CodingException if the attribute value field contained 
   *                            but it could not be decoded.
   */
  public static MLExpansionHistory getMLExpansionHistory(SignerInfo[] signerInfos)
    throws ESSException, CodingException
  {
    AttributeValue attr = getAttributeValue(signerInfos, MLExpansionHistory.oid, true);
    if (attr == null) {
      return null;
    }
    return (attr instanceof MLExpansionHistory) ? (MLExpansionHistory)attr :
                                                  new MLExpansionHistory(attr.toASN1Object());
  }

  /**
   * Inspects the signed attribute field of the passed signed content 
   * for the mail list expansion history.
   *
   * @param signedContent the signed content to be checked.
   *
   * @return the first found mail list expansion history inspecting the signer infos 
   *         of the signed content.
   *
   * @exception ESSException if
   * <ul>
   *   <li>there is more than one signer info with ML expansion history and they are not equal.</li>
   * </ul>
   * @exception CodingException if the attribute value field contained but it could
   *                            not be decoded.
   */
  public static MLExpansionHistory getMLExpansionHistory(SignedContent signedContent)
    throws ESSException, CodingException
  {
    return getMLExpansionHistory(signedContent.getSignerInfos());
  }
 
  
  /**
   * Inspects the signer infos for a signer info that contains a signed attribute 
   * with the given object ID.
   *
   * @param signerInfos the signer infos to be inspected.
   * @param oid the attribute's object ID.
   *
   * @return the first SignerInfo which contains signed attribute of the given type.
   *
   * @exception CodingException if the attribute value field contained but it could 
   *                            not be decoded.
   */
  public static SignerInfo getFirstSignerInfoWithAttribute(SignerInfo[] signerInfos,
                                                           ObjectID oid)
    throws CodingException 
  {
    for (int i = 0; i < signerInfos.length; i++) {
      if (signerInfos[i].getSignedAttribute(oid) != null) {
        return signerInfos[i];
      }
    }
    return null;
  }

  /**
   * Inspects the signer infos of the passed signed content for a signer info that contains an
   * signed attribute with the given object ID.
   *
   * @param signedContent the signed content to be inspected.
   * @param oid the attribute's object ID.
   *
   * @return the first SignerInfo which contains signed attribute of the given type.
   *
   * @exception CodingException if the attribute value field contained but it could 
   *                            not be decoded.
   */
  public static SignerInfo getFirstSignerInfoWithAttribute(SignedContent signedContent,
                                                           ObjectID oid)
    throws CodingException 
  {
    return getFirstSignerInfoWithAttribute(signedContent.getSignerInfos(), oid);
  }
    
  
  /**
   * Inspects the signed attribute field of the passed signer info objects 
   * for the equivalent labels.
   *
   * @param signerInfos the signer infos to be checked.
   *
   * @return the first found equivalent labels inspecting the signer infos.
   *
   * @exception ESSException if
   * <ul>
   *   <li>there is more than one signer info with equivalent labels and they are not equal.</li>
   * </ul>
   * @exception CodingException if the attribute value field contained but it could not be decoded.
   */
  public static EquivalentLabels getEquivalentLabels(SignerInfo[] signerInfos)
    throws ESSException, CodingException
  {
    AttributeValue attr = getAttributeValue(signerInfos, EquivalentLabels.oid, true, true);
    if (attr == null) {
      return null;
    }
    return (attr instanceof EquivalentLabels) ? (EquivalentLabels)attr :
                                                new EquivalentLabels(attr.toASN1Object());
  }

  /**
   * Inspects the signed attribute field of the passed signed content 
   * for the equivalent labels.
   *
   * @param signedContent the signed content the signer infos are retrieved from.
   *
   * @return the first found  equivalent labels inspecting the signer infos.
   *
   * @exception ESSException if
   * <ul>
   *   <li>there is more than one signer infos with equivalent labels and they are not equal.</li>
   * </ul>
   * @exception CodingException if the attribute value field contained but it could not be decoded.
   */
  public static EquivalentLabels getEquivalentLabels(SignedContent signedContent)
    throws ESSException, CodingException
  {
    return getEquivalentLabels(signedContent.getSignerInfos());
  }
 
  
  /**
   * Inspects the signed attribute field of the passed signer info objects 
   * for an ESS security label.
   *
   * @param signerInfos the signer infos to be checked.
   *
   * @return the first found signed ESS security labels inspecting the signer infos.
   *
   * @exception ESSException if
   * <ul>
   *   <li>there is more than one signer info with ESS security labels and they are not equal.
   *   </li>
   * </ul>
   * @exception CodingException if the attribute value field contained but it could not be decoded.
   */
  public static ESSSecurityLabel getESSSecurityLabel(SignerInfo[] signerInfos)
    throws ESSException, CodingException 
  {
    AttributeValue attr = getAttributeValue(signerInfos, ESSSecurityLabel.oid, true, true);
    if (attr == null) {
      return null;
    }
    return (attr instanceof ESSSecurityLabel) ? (ESSSecurityLabel)attr :
                                                new ESSSecurityLabel(attr.toASN1Object());
  } 

  /**
   * Inspects the signed attribute field of the passed signed content 
   * for an ESS security label.
   *
   * @param signedContent the signed content the signer infos are retrieved from.
   *
   * @return the first found signed ESS security labels inspecting the signer infos.
   *
   * @exception ESSException if
   * <ul>
   *   <li>there is more than one signer info with ESS security labels and they are not equal.
   *   </li>
   * </ul>
   * @exception CodingException if the attribute value field contained but it could not be decoded.
   */
  public static ESSSecurityLabel getESSSecurityLabel(SignedContent signedContent) 
    throws ESSException, CodingException 
  {
    return getESSSecurityLabel(signedContent.getSignerInfos());
  }
  
  
  /**
   * Inspects the signer infos of a signed object for certain type and equal values 
   * of the signed attributes.
   * 
   * @param signerInfos the signer infos of a signed object.
   * @param oid the object identifier of the desired attribute type.
   * @param required if <code>true</code> there is a requirement that the request attribute is
   *                 equal to all attributes in all signer infos.
   * @param strict if <code>true</code> it is required that all signerInfo objects contain
   *               the attribute. Only has an effect if <code>required</code> is 
   *               <code>true</code>.
   *
   * @return the attribute value.
   *
   * @exception ESSException if 
   * <ul>
   *   <li>the attribute is required but not present.</li>
   *   <li>if <code>required</code> and <code>strict</code> is <code>true</code>
   *       but not all signed attributes are present.</li>
   *   <li>if <code>required</code> is <code>true</code>
   *       but the certified attribute of all signer infos is not equal.</li>
   * </ul>
   * @exception CodingException if the attribute value field contained but it could not be decoded.
   */
  public static AttributeValue getAttributeValue(SignerInfo[] signerInfos,
                                                 ObjectID oid,
                                                 boolean required,
                                                 boolean strict)
    throws ESSException, CodingException
  {
    AttributeValue attr = null;
    
    boolean missing = false;
    int i = 0;
    while (i < signerInfos.length) {
      Attribute signedAttr = signerInfos[i].getSignedAttribute(oid);
      if (signedAttr != null) {
        attr = signedAttr.getAttributeValue();
        if (attr != null) {
          break;
        }
        missing = true;
      }
      i++;
    }
    
    if ((attr != null) && required) {
      // we found the attribute in a signer info
      if (missing) {
        throw new ESSException(strings[1] + oid.getName() + strings[0]);
      }
      if (strict && i > 0) {
        throw new ESSException(oid.getName() + strings[2]);
      }
      // check the remaining signer infos against the found attribute value
      for (int j = i + 1; j < signerInfos.length; j++) {
        Attribute signedAttr = signerInfos[j].getSignedAttribute(oid);
        if (signedAttr != null) {
          if (!attr.equals(signedAttr.getAttributeValue())) {
            throw new ESSException(strings[1] + oid.getName() + strings[0]);
          } 
        } else if (strict) {
          throw new ESSException(oid.getName() + strings[2]);
        }
      }
    }
    return attr;
  }
  
  /**
   * Inspects the signer infos of a signed object for certain type and equal values 
   * of the signed attributes.
   * 
   * @param signerInfos the signer infos of a signed object.
   * @param oid the object identifier of the desired attribute type.
   * @param required if <code>true</code> there is a requirement that the request attribute is
   *                 equal to all attributes in all signer infos.
   *
   * @return the attribute value.
   *
   * @exception ESSException if 
   * <ul>
   *   <li>the attribute is required but not present.</li>
   *   <li>if <code>required</code> and <code>strict</code> is <code>true</code>
   *       but not all signed attributes are present.</li>
   *   <li>if <code>required</code> is <code>true</code>
   *       but the certified attribute of all signer infos is not equal.</li>
   * </ul>
   * @exception CodingException if the attribute value field contained but it could not be decoded.
   */
  public static AttributeValue getAttributeValue(SignerInfo[] signerInfos,
                                                 ObjectID oid,
                                                 boolean required)
    throws ESSException, CodingException
  {
    return getAttributeValue(signerInfos, oid, required, false);
  }
  
  /**
   * Inspects the signer infos for the <code>SignedContent</code> for certain type and
   * equal values of the signed attributes.
   * 
   * @param signedContent the signed object.
   * @param oid the object identifier of the desired attribute type.
   * @param required if <code>true</code> there is a requirement that the request attribute is
   *                 equal to all attributes in the signer infos.
   * @param strict if <code>true</code> it is required that all signerInfo objects 
   *               contain the attribute. 
   *               Only has an effect if <code>required</code> is <code>true</code>.
   *
   * @return the attribute value.
   *
   * @exception ESSException if 
   * <ul>
   *   <li>the attribute is required but not present.</li>
   *   <li>if <code>required</code> and <code>strict</code> is <code>true</code>
   *       but not all signed attributes are present.</li>
   *   <li>if <code>required</code> is <code>true</code>
   *       but the certified attribute of all signer infos is not equal.</li>
   * </ul>
   * @exception CodingException if the attribute value field contained but it could not be decoded.
   */
  public static AttributeValue getAttributeValue(SignedContent signedContent,
                                                 ObjectID oid,
                                                 boolean required,
                                                 boolean strict)
    throws ESSException, CodingException
  {
    return getAttributeValue(signedContent.getSignerInfos(), oid, required, strict);
  }
  
  /**
   * Inspects the signer infos for the <code>SignedContent</code> for certain type and
   * equal values of the signed attributes.
   * 
   * @param signedContent the signed object.
   * @param oid the object identifier of the desired attribute type.
   * @param required if <code>true</code> there is a requirement that the request attribute is
   *                 equal to all attributes in the signer infos.
   *
   * @return the attribute value.
   *
   * @exception ESSException if 
   * <ul>
   *   <li>the attribute is required but not present.</li>
   *   <li>if <code>required</code> and <code>strict</code> is <code>true</code>
   *       but not all signed attributes are present.</li>
   *   <li>if <code>required</code> is <code>true</code>
   *       but the certified attribute of all signer infos is not equal.</li>
   * </ul>
   * @exception CodingException if the attribute value field contained but it could not be decoded.
   */
  public static AttributeValue getAttributeValue(SignedContent signedContent,
                                                 ObjectID oid,
                                                 boolean required)
    throws ESSException, CodingException
  {
    return getAttributeValue(signedContent.getSignerInfos(), oid, required, false);
  }
  
  /**
   * Create <code>GeneralNames</code> with a <code>GeneralName</code> of type 
   * <code>rfc822Name</code>.
   * 
   * @param rfc822Name the name.
   *
   * @return the created GeneralNames with only one name encapsulated.
   */
  public static GeneralNames createGeneralNames(String rfc822Name) {
    return new GeneralNames(createGeneralName(rfc822Name));
  }
  
  /**
   * Create a <code>GeneralName</code> of type <code>rfc822Name</code>.
   * 
   * @param rfc822Name the name.
   *
   * @return the created GeneralName with an <code>rfcName</code>.
   */
  public static GeneralName createGeneralName(String rfc822Name) {
    return new GeneralName(GeneralName.rfc822Name, parseAddress(rfc822Name));
  }
  
  
  /**
   * Conversion method for the JDK key classes in the <code>java.security</code> and
   * <code>javax.crypto</code> packages.
   * 
   * @param key the key which shall be converted.
   * @param providerName the provider providing the transformation of the key.
   *
   * @return the copied and converted key.
   *
   * @exception NoSuchAlgorithmException if this operation is not supported.
   * @exception NoSuchProviderException if the provider for the transformation 
   *                                    cannot be installed.
   * @exception InvalidKeyException if key cannot be used for this operation.
   */
  public static Key convertKey(Key key, String providerName)
    throws NoSuchAlgorithmException,
           NoSuchProviderException,
           InvalidKeyException
  {
    if (key instanceof SecretKey) {
      SecretKeyFactory factory = SecretKeyFactory.getInstance(key.getAlgorithm(), 
                                                              providerName);
      return factory.translateKey((SecretKey)key);
    }
    KeyFactory factory = KeyFactory.getInstance(key.getAlgorithm(), providerName);
    return factory.translateKey(key);
  }
  
  /**
   * Converts an array of <code>java.security.cert.Certificate</code> to 
   * an array of X509Certificates of the given provider. Please note that all certificates
   * of this chain are cast to X509Certificates. Attributes certificates cannot be converted.
   *
   * @param certificates the certificates to be converted.
   * @param providerName the provider for the encoder of the certificate.
   *
   * @exception NoSuchProviderException if the passed provider name does not 
   *                                    correspond to an installed provider.
   * @exception CertificateException if the certificate cannot be encoded or decoded for 
   *                                 transfer between the passed instance and the Java instance.
   * @return the X509 certificate chain.
   */
  public static X509Certificate[] convertCertificateChain(Certificate[] certificates,
                                                          String providerName)
    throws NoSuchProviderException, 
           CertificateException
  {
    if (certificates == null) {
      return null;
    }
    X509Certificate[] converted = new X509Certificate[certificates.length];
    CertificateFactory factory = CertificateFactory.getInstance(strings[6], providerName);
    for (int i = 0; i < certificates.length; i++) {
      converted[i] = (X509Certificate)factory.
        generateCertificate(new ByteArrayInputStream(certificates[i].getEncoded()));
    }
    return converted;
  }
  
  /**
   * Converts an array of <code>java.security.cert.Certificate</code> to 
   * an array of IAIK X509Certificates. Please note that all certificates of this chain
   * are cast to X509Certificates. Attributes certificates cannot be converted.
   *
   * @param certificates the certificates to be converted.
   *
   * @exception CertificateException if the certificate cannot be encoded or decoded for 
   *                                 transfer between the passed instance and the java instance.
   * @return the X509 certificate chain, or <code>null</code> if no certificates are given.
   */
  public static iaik.x509.X509Certificate[] convertCertificateChain(Certificate[] certificates)
    throws CertificateException
  {
    if (certificates == null) {
      return null;
    }
    if (certificates.length <= 0) {
      return null;
    }
    iaik.x509.X509Certificate[] converted = new iaik.x509.X509Certificate[certificates.length];
    for (int i = 0; i < certificates.length; i++) {
      converted[i] = convertCertificate(certificates[i]);
    }
    return converted;
  }
  
  /**
   * Converts a single <code>java.security.cert.Certificate</code> to an
   * X509 certificate of the given provider. 
   *
   * @param certificate the certificates to be converted.
   * @param providerName the provider for the encoder of the certificate.
   *
   * @exception NoSuchProviderException if the passed provider name does not 
   *                                    correspond to an installed provider.
   * @exception CertificateException if the certificate cannot be encoded or decoded for 
   *                                 transfer between the passed instance and the Java instance.
   * @return the X509 certificate.
   */
   public static X509Certificate convertCertificate(Certificate certificate, String providerName)
     throws NoSuchProviderException, 
            CertificateException
   {
     if (certificate == null) {
       return null;
     }
     CertificateFactory factory = CertificateFactory.getInstance(strings[6], providerName);
     return (X509Certificate)factory.
       generateCertificate(new ByteArrayInputStream(certificate.getEncoded()));
   }
   
   /**
    * Converts a single <code>java.security.cert.Certificate</code> to a
    * IAIK X509 certificate. 
    *
    * @param certificate the certificates to be converted.
    *
    * @exception CertificateException if the certificate cannot be encoded or decoded for
    *                                 transfer between the passed instance and the Java instance.
    * @return the X509 certificate.
    */
  public static iaik.x509.X509Certificate convertCertificate(Certificate certificate) 
    throws CertificateException
  {
    if (certificate == null) {
      return null;
    }
    
    if (certificate instanceof iaik.x509.X509Certificate) {
      return (iaik.x509.X509Certificate)certificate;
    }
    return new iaik.x509.X509Certificate(certificate.getEncoded());
  }

  /**
   * Compares two GeneralNames objects.
   *
   * @param one the first GeneralNames.
   * @param another the second GeneralNames.
   *
   * @return <code>true</code> if every name of the first GeneralNames equals the name
   *         at the same position in the second one.
   *
   * @exception NullPointerException if one of the two passed values is null.
   */
  public static boolean compareGeneralNames(GeneralNames one, GeneralNames another) {
    if (one == null || another == null) {
      throw new NullPointerException(strings[4]);
    }

    Enumeration names1 = one.getNames();
    Enumeration names2 = another.getNames();
    
    while (names1.hasMoreElements()) {
      if (names2.hasMoreElements()) {
        if (!names1.nextElement().equals(names2.nextElement())) {
          return false;
        }
      } else {
        return false;
      }
    }
    return true;
  }

  /**
   * Compares two given {@link GeneralName}s.
   *
   * @param name1 the first name.
   * @param name2 the second name.
   *
   * @return <code>true</code> if the two passed general names are equal,
   *         <code>false</code> if they differ or have different types.
   *
   * @exception IllegalArgumentException if the names have an unknown type.
   * @exception NullPointerException if one of the two passed values is <code>null</code>.
   */
  public static boolean compareGeneralName(GeneralName name1, GeneralName name2) {
    if (name1 == null || name2 == null) {
      throw new NullPointerException(strings[4]);
    }
    int nameType = name1.getType();
    if (nameType != name2.getType()) {
      return false;
    }
    
    Object value1 = name1.getName();
    Object value2 = name2.getName();
    
    switch (nameType) {
      case GeneralName.otherName:
      case GeneralName.x400Address:
      case GeneralName.ediPartyName:
        return CryptoUtils.equalsBlock(DerCoder.encode((ASN1Object)value1), 
                                       DerCoder.encode((ASN1Object)value2));
      case GeneralName.rfc822Name:
        return parseAddress((String)value1).equals(parseAddress((String)value2));
      case GeneralName.dNSName:
      case GeneralName.directoryName:
      case GeneralName.uniformResourceIdentifier:
      case GeneralName.iPAddress:
      case GeneralName.registeredID:
        return value1.equals(value2);
      default:
        throw new IllegalArgumentException(strings[5] + nameType + strings[3]);
    }
  }
  
  
  /**
   * Constructor to avoid instantiation.
   */
  private ESSUtil() {}
  
  // XOR-obfuscated strings
  private final static String[] strings = new String[8];
  static {
    char[] tmp = "".toCharArray();
    for (int i = 0, limit = tmp.length; i < limit; i++) {
      tmp[i] = (char)(tmp[i] ^ ((i % 5 == 0) ? 81 : (i % 5 == 1) ? 41 :
                                (i % 5 == 2) ? 77 : (i % 5 == 3) ? 70 : 63));
    }
    strings[0] = new String(tmp).intern();
    
    tmp = "".toCharArray();
    for (int i = 0, limit = tmp.length; i < limit; i++) {
      tmp[i] = (char)(tmp[i] ^ ((i % 5 == 0) ? 81 : (i % 5 == 1) ? 41 :
                                (i % 5 == 2) ? 77 : (i % 5 == 3) ? 70 : 63));
    }
    strings[1] = new String(tmp).intern();
    
    tmp = "".toCharArray();
    for (int i = 0, limit = tmp.length; i < limit; i++) {
      tmp[i] = (char)(tmp[i] ^ ((i % 5 == 0) ? 81 : (i % 5 == 1) ? 41 :
                                (i % 5 == 2) ? 77 : (i % 5 == 3) ? 70 : 63));
    }
    strings[2] = new String(tmp).intern();
    
    tmp = "".toCharArray();
    for (int i = 0, limit = tmp.length; i < limit; i++) {
      tmp[i] = (char)(tmp[i] ^ ((i % 5 == 0) ? 81 : (i % 5 == 1) ? 41 :
                                (i % 5 == 2) ? 77 : (i % 5 == 3) ? 70 : 63));
    }
    strings[3] = new String(tmp).intern();
    
    tmp = "".toCharArray();
    for (int i = 0, limit = tmp.length; i < limit; i++) {
      tmp[i] = (char)(tmp[i] ^ ((i % 5 == 0) ? 81 : (i % 5 == 1) ? 41 :
                                (i % 5 == 2) ? 77 : (i % 5 == 3) ? 70 : 63));
    }
    strings[4] = new String(tmp).intern();
    
    tmp = "".toCharArray();
    for (int i = 0, limit = tmp.length; i < limit; i++) {
      tmp[i] = (char)(tmp[i] ^ ((i % 5 == 0) ? 81 : (i % 5 == 1) ? 41 :
                                (i % 5 == 2) ? 77 : (i % 5 == 3) ? 70 : 63));
    }
    strings[5] = new String(tmp).intern();
    
    tmp = "".toCharArray();
    for (int i = 0, limit = tmp.length; i < limit; i++) {
      tmp[i] = (char)(tmp[i] ^ ((i % 5 == 0) ? 81 : (i % 5 == 1) ? 41 :
                                (i % 5 == 2) ? 77 : (i % 5 == 3) ? 70 : 63));
    }
    strings[6] = new String(tmp).intern();
    
    tmp = "".toCharArray();
    for (int i = 0, limit = tmp.length; i < limit; i++) {
      tmp[i] = (char)(tmp[i] ^ ((i % 5 == 0) ? 81 : (i % 5 == 1) ? 41 :
                                (i % 5 == 2) ? 77 : (i % 5 == 3) ? 70 : 63));
    }
    strings[7] = new String(tmp).intern();
    
    debugMode &= DebugCMS.getDebugMode();
  }
}
