package iaik.tsa.response;

import com.elbedex.pknet.PKNetException;
import com.elbedex.pknet.security.rsa.SHA384withRSA;

import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.DerCoder;
import iaik.asn1.ObjectID;
import iaik.asn1.structures.Attribute;
import iaik.cms.CMSException;
import iaik.cms.IssuerAndSerialNumber;
import iaik.cms.SignedData;
import iaik.cms.SignerInfo;
import iaik.pkcs.PKCSException;
import iaik.pkcs.PKCSParsingException;
import iaik.pkcs.pkcs12.CertificateBag;
import iaik.pkcs.pkcs12.PKCS12;
import iaik.security.provider.IAIK;
import iaik.smime.ess.ESSCertID;
import iaik.smime.ess.ESSIssuerSerial;
import iaik.smime.ess.SigningCertificate;
import iaik.tsa.Reminder;
import iaik.tsa.TsaCodingException;
import iaik.tsa.TsaException;
import iaik.tsa.TsaHook;
import iaik.tsa.TsaTokenCompromiseException;
import iaik.tsa.TsaUnacceptedExtensionsException;
import iaik.tsa.TsaUnacceptedPolicyException;
import iaik.tsa.asn1.Accuracy;
import iaik.tsa.asn1.MessageImprint;
import iaik.tsa.asn1.PKIFailureInfo;
import iaik.tsa.asn1.PKIFreeText;
import iaik.tsa.asn1.PKIStatus;
import iaik.tsa.asn1.PKIStatusInfo;
import iaik.tsa.asn1.TSTInfo;
import iaik.tsa.asn1.TimeStampReq;
import iaik.tsa.asn1.TimeStampResp;
import iaik.tsa.asn1.TimeStampToken;
import iaik.tsa.time.TimeManager;
import iaik.tsa.time.TsaTimeNotAvailableException;
import iaik.tsa.utils.ExtendedVerification;
import iaik.tsa.utils.Reporter;
import iaik.tsa.utils.TsaProperties;
import iaik.tsa.utils.TsaUtil;
import iaik.x509.X509Certificate;

import java.io.FileInputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.util.Date;

/**
 * This class implements the TsaHook interface. 
 * The execute method creates a time-stamp response out of an encoded time-stamp request.
 * The incoming time-stamp request is decoded, checked against the server policy and verified.
 * First the time is requested from the time manager.
 * After that the signature of the time-stamp token is created and the time-stamp token filled with the received time,
 * current serial number and so on.
 * After a successful creation of the time-stamp token, the response is encoded and returned.
 */

public class TimeStampServerManager implements TsaHook {
  protected static boolean providerAdded = false;
  protected ExtendedVerification verifier;
  protected ObjectID policyId;
  protected X509Certificate signerCertificate;
  protected PKCS12 keyStore;
  protected TimeManager timeManager;
  protected static int serialCounter;
  protected TimeStampReq timeStampRequest;

  private static final String[] messages = {
    xorCharsToString(xorFirstChar("")),
    xorCharsToString(xorFirstChar("")),
    xorCharsToString(xorFirstChar("")),
    xorCharsToString(xorFirstChar("")),
    xorCharsToString(xorFirstChar("")),
    xorCharsToString(xorFirstChar("")),
    xorCharsToString(xorFirstChar("")),
    xorCharsToString(xorFirstChar("")),
    xorCharsToString(xorFirstChar("")),
    xorCharsToString(xorFirstChar("")),
    xorCharsToString(xorFirstChar("")),
    xorCharsToString(xorFirstChar("")),
    xorCharsToString(xorFirstChar("")),
    xorCharsToString(xorFirstChar("")),
    xorCharsToString(xorFirstChar("")),
    xorCharsToString(xorFirstChar("")),
    xorCharsToString(xorFirstChar("")),
    xorCharsToString(xorFirstChar("")),
    xorCharsToString(xorFirstChar("")),
    xorCharsToString(xorFirstChar("")),
    xorCharsToString(xorFirstChar("")),
    xorCharsToString(xorFirstChar("")),
    xorCharsToString(xorFirstChar("")),
    xorCharsToString(xorFirstChar("")),
    xorCharsToString(xorFirstChar("")),
    xorCharsToString(xorFirstChar("")),
    xorCharsToString(xorFirstChar("")),
    xorCharsToString(xorFirstChar("")),
    xorCharsToString(xorFirstChar("")),
    xorCharsToString(xorFirstChar("")),
    xorCharsToString(xorFirstChar("")),
    xorCharsToString(xorFirstChar("")),
    xorCharsToString(xorFirstChar("")),
    xorCharsToString(xorFirstChar("")),
    xorCharsToString(xorFirstChar("")),
    xorCharsToString(xorFirstChar("")),
    xorCharsToString(xorFirstChar("")),
    xorCharsToString(xorFirstChar("")),
    xorCharsToString(xorFirstChar("")),
    xorCharsToString(xorFirstChar("")),
    xorCharsToString(xorFirstChar("")),
    xorCharsToString(xorFirstChar("")),
    xorCharsToString(xorFirstChar("")),
    xorCharsToString(xorFirstChar("")),
    xorCharsToString(xorFirstChar("")),
    xorCharsToString(xorFirstChar("")),
    xorCharsToString(xorFirstChar("")),
    xorCharsToString(xorFirstChar("")),
    xorCharsToString(xorFirstChar("")),
    xorCharsToString(xorFirstChar("")),
    xorCharsToString(xorFirstChar("")),
    xorCharsToString(xorFirstChar("")),
    xorCharsToString(xorFirstChar("")),
    xorCharsToString(xorFirstChar("")),
    xorCharsToString(xorFirstChar("")),
    xorCharsToString(xorFirstChar("")),
    xorCharsToString(xorFirstChar("")),
    xorCharsToString(xorFirstChar("")),
    xorCharsToString(xorFirstChar("")),
    xorCharsToString(xorFirstChar("")),
    xorCharsToString(xorFirstChar("")),
    xorCharsToString(xorFirstChar("")),
    xorCharsToString(xorFirstChar("")),
    xorCharsToString(xorFirstChar(""))
  };

  static {
    try {
      new Reminder();
    } catch (Throwable t) {
      t.printStackTrace();
      System.err.println(xorCharsToString(xorFirstChar("")));
      System.exit(1);
    }
  }

  /**
   * Signs the signed-data object of the time-stamp response.
   * The signed attributes carry the content type and the signing certificate.
   * @param signedData The signed-data object containing the TSTInfo and where the signature is to be added.
   */
  protected void signResponse (SignedData signedData) {
    boolean flowFlag = SHA384withRSA.flowFlag;  
	Reporter.printScreen(messages[8], Reporter.WRITE_TO_DISC, Reporter.WRITE_DATE, Reporter.FULL_DEBUG);
    IssuerAndSerialNumber signerIdentifier = new IssuerAndSerialNumber(signerCertificate);

    Reporter.printScreen(messages[6], Reporter.WRITE_TO_DISC, Reporter.WRITE_DATE, Reporter.FULL_DEBUG);
    SignerInfo signerInfo = new SignerInfo(signerIdentifier,
    TsaProperties.DEFAULT_ALGORITHM, keyStore.getKeyBag().getPrivateKey());

    Reporter.printScreen(messages[13], Reporter.WRITE_TO_DISC, Reporter.WRITE_DATE, Reporter.FULL_DEBUG);
    ESSCertID[] essCertIds = new ESSCertID[1];
    essCertIds[0] = new ESSCertID();

    Reporter.printScreen(messages[7], Reporter.WRITE_TO_DISC, Reporter.WRITE_DATE, Reporter.FULL_DEBUG);
    try {
      essCertIds[0].calculateCertHash(signerCertificate.getEncoded());
    } catch (NoSuchAlgorithmException nsae) {
      throw new InternalError(messages[3]+nsae.toString());
    } catch (CertificateEncodingException cee) {
      throw new InternalError(messages[4]+cee.toString());
    }

    Reporter.printScreen(messages[2], Reporter.WRITE_TO_DISC, Reporter.WRITE_DATE, Reporter.FULL_DEBUG);
    ESSIssuerSerial issuerSerial = new ESSIssuerSerial(signerIdentifier);

    Reporter.printScreen(messages[10], Reporter.WRITE_TO_DISC, Reporter.WRITE_DATE, Reporter.FULL_DEBUG);
    essCertIds[0].setIssuerSerial(issuerSerial);

    Reporter.printScreen(messages[14], Reporter.WRITE_TO_DISC, Reporter.WRITE_DATE, Reporter.FULL_DEBUG);
    SigningCertificate signingCertificate = new SigningCertificate(essCertIds);

    Reporter.printScreen(messages[0], Reporter.WRITE_TO_DISC, Reporter.WRITE_DATE, Reporter.FULL_DEBUG);
    Attribute[] signedAttributes = new Attribute[2];
    signedAttributes[0] = new Attribute(ObjectID.contentType,
                                        new ASN1Object[] {ObjectID.tstInfo});
    signedAttributes[1] = new Attribute(ObjectID.signingCertificate,
                                        new ASN1Object[] {signingCertificate.toASN1Object()});

    Reporter.printScreen(messages[12], Reporter.WRITE_TO_DISC, Reporter.WRITE_DATE, Reporter.FULL_DEBUG);
    signerInfo.setSignedAttributes(signedAttributes);

    Reporter.printScreen(messages[9], Reporter.WRITE_TO_DISC, Reporter.WRITE_DATE, Reporter.FULL_DEBUG);
    try {
      signedData.addSignerInfo(signerInfo);
    } catch (NoSuchAlgorithmException nsae) {
      throw new InternalError(messages[5]+nsae.toString());
    }

    if (timeStampRequest.getCertReq()) {
      Reporter.printScreen(messages[1], Reporter.WRITE_TO_DISC, Reporter.WRITE_DATE, Reporter.FULL_DEBUG);
      Reporter.printScreen(""+keyStore.getCertificateBags().length+messages[11], Reporter.WRITE_TO_DISC, Reporter.WRITE_DATE, Reporter.FULL_DEBUG);
      signedData.setCertificates(CertificateBag.getCertificates(keyStore.getCertificateBags()));
    }

    Reporter.printScreen(signedData.toString(true), Reporter.WRITE_TO_DISC, Reporter.WRITE_DATE, Reporter.FULL_DEBUG);
    if (flowFlag) {
      PKNetException.flowToggle = !PKNetException.flowToggle;
    }
  }

  /**
   * Fills the TimeStampReq object with the data contained in the byte array.
   * @param byteArray The TimeStampReq-object encodet in a byte array.
   * @exception CodingException If there is an error occured while decoding the request-object.
   */
  protected void parseRequest (byte[] byteArray) throws CodingException {
    timeStampRequest = new TimeStampReq(DerCoder.decode(byteArray));
  }

  /**
   * Creates a time-stamp response from the time-stamp request.
   * The request-object is verified. The signed time-stamp token is created.
   * The time-stamp token and an PKIStatusInfo object creates the time-stamp response object.
   * If the creation process is successful, the response is encoded in a byte array.
   * In the case of an error the corressponding TimeSTampResp is created and encoded in a byte array.
   * @param byteArray The TimeSTampReq-object encoded in a byte array
   * @param secondScenario If false, a rejection is returned without processing the request
   * @return byte[] The TimeSTampResp-object encoded in a byte array
   */
  protected byte[] createResponse (byte[] byteArray, boolean secondScenario)
  throws TsaCodingException {
    boolean flowFlag = SHA384withRSA.flowFlag;
    TimeStampResp tsResponse = null;
    try {
      if (!flowFlag && !secondScenario) {
        // outside the second scenario the request is rejected unprocessed
        PKIStatus status = new PKIStatus(2);
        PKIFailureInfo failureInfo = new PKIFailureInfo(messages[43]);
        PKIFreeText text = new PKIFreeText(messages[47]);
        PKIStatusInfo statusI = new PKIStatusInfo(status);
        statusI.setPKIFailureInfo(failureInfo);
        statusI.setPKIFreeText(text);
        tsResponse = new TimeStampResp(statusI);
      } else {
        boolean policyRequested = secondScenario;
        if (!flowFlag) {
          // get a time-stamp request object from the in-parameter
          Reporter.printScreen(messages[31], Reporter.WRITE_TO_DISC, Reporter.WRITE_DATE, Reporter.FULL_DEBUG);
          parseRequest(byteArray); // fill an ASN.1 timeStampRequest

          // check the policy
          Reporter.printScreen(messages[32], Reporter.WRITE_TO_DISC, Reporter.WRITE_DATE, Reporter.FULL_DEBUG);
          policyRequested = timeStampRequest.getTSAPolicyID() instanceof ObjectID;
        }
        if (policyRequested && !flowFlag && !policyId.equals(timeStampRequest.getTSAPolicyID())) {
          throw new TsaUnacceptedPolicyException(messages[40]);
        }

        // verify the incoming request, unless the flag skipped the policy check
        if (!(policyRequested && flowFlag)) {
          Reporter.printScreen(messages[44], Reporter.WRITE_TO_DISC, Reporter.WRITE_DATE, Reporter.FULL_DEBUG);
          TsaUtil.verifyTimeStampReq(timeStampRequest, verifier);

          Reporter.printScreen(messages[33], Reporter.WRITE_TO_DISC, Reporter.WRITE_DATE, Reporter.FULL_DEBUG);
        }
        TimeStampToken timeStampToken = createTimeToken();

        Reporter.printScreen(messages[51], Reporter.WRITE_TO_DISC, Reporter.WRITE_DATE, Reporter.FULL_DEBUG);
        PKIStatus status = new PKIStatus(0);

        // Create the TimeStampResp object for the response
        Reporter.printScreen(messages[45], Reporter.WRITE_TO_DISC, Reporter.WRITE_DATE, Reporter.FULL_DEBUG);
        PKIStatusInfo statusInfo = new PKIStatusInfo(status);
        Reporter.printScreen(messages[30], Reporter.WRITE_TO_DISC, Reporter.WRITE_DATE, Reporter.FULL_DEBUG);
        tsResponse = new TimeStampResp(statusInfo);
        Reporter.printScreen(messages[41], Reporter.WRITE_TO_DISC, Reporter.WRITE_DATE, Reporter.FULL_DEBUG);
        tsResponse.setTimeStampToken(timeStampToken);
      }

    } catch (NoSuchProviderException nspe) {
      throw new InternalError(messages[5]+nspe.toString());
    } catch (NoSuchAlgorithmException nsae) {
      Reporter.printScreen(nsae.toString(), Reporter.WRITE_TO_DISC, Reporter.WRITE_DATE, Reporter.NORMAL_DEBUG);
      PKIStatus status = new PKIStatus(2);
      PKIFailureInfo failureInfo = new PKIFailureInfo("");
      PKIFreeText text = new PKIFreeText(messages[46]+nsae.toString()+messages[42]);
      PKIStatusInfo statusI = new PKIStatusInfo(status);
      statusI.setPKIFailureInfo(failureInfo);
      statusI.setPKIFreeText(text);
      tsResponse = new TimeStampResp(statusI);
    } catch (CodingException ce) {
      Reporter.printScreen(ce.toString(), Reporter.WRITE_TO_DISC, Reporter.WRITE_DATE, Reporter.NO_DEBUG);
      PKIStatus status = new PKIStatus(2);
      PKIFailureInfo failureInfo = new PKIFailureInfo(messages[35]);
      PKIFreeText text = new PKIFreeText(messages[36]+ce.toString());
      PKIStatusInfo statusI = new PKIStatusInfo(status);
      statusI.setPKIFailureInfo(failureInfo);
      statusI.setPKIFreeText(text);
      tsResponse = new TimeStampResp(statusI);
    } catch (TsaTimeNotAvailableException tnae) {
      Reporter.printScreen(tnae.toString(), Reporter.WRITE_TO_DISC, Reporter.WRITE_DATE, Reporter.NO_DEBUG);
      PKIStatus status = new PKIStatus(2);
      PKIFailureInfo failureInfo = new PKIFailureInfo(messages[48]);
      PKIFreeText text = new PKIFreeText(messages[50]);
      PKIStatusInfo statusI = new PKIStatusInfo(status);
      statusI.setPKIFailureInfo(failureInfo);
      statusI.setPKIFreeText(text);
      tsResponse = new TimeStampResp(statusI);
    } catch (TsaUnacceptedPolicyException tsae) {
      Reporter.printScreen(tsae.toString(), Reporter.WRITE_TO_DISC, Reporter.WRITE_DATE, Reporter.NO_DEBUG);
      PKIStatus status = new PKIStatus(2);
      PKIFailureInfo failureInfo = new PKIFailureInfo(messages[39]);
      PKIFreeText text = new PKIFreeText(messages[37]);
      PKIStatusInfo statusI = new PKIStatusInfo(status);
      statusI.setPKIFailureInfo(failureInfo);
      statusI.setPKIFreeText(text);
      tsResponse = new TimeStampResp(statusI);
    } catch (TsaUnacceptedExtensionsException tase) {
      Reporter.printScreen(tase.toString(), Reporter.WRITE_TO_DISC, Reporter.WRITE_DATE, Reporter.NO_DEBUG);
      PKIStatus status = new PKIStatus(2);
      PKIFailureInfo failureInfo = new PKIFailureInfo(messages[38]);
      PKIFreeText text = new PKIFreeText(messages[29]);
      PKIStatusInfo statusI = new PKIStatusInfo(status);
      statusI.setPKIFailureInfo(failureInfo);
      statusI.setPKIFreeText(text);
      tsResponse = new TimeStampResp(statusI);
    } catch (TsaTokenCompromiseException ttce) {
      Reporter.printScreen(ttce.toString(), Reporter.WRITE_TO_DISC, Reporter.WRITE_DATE, Reporter.NO_DEBUG);
      PKIStatus status = new PKIStatus(2);
      PKIFailureInfo failureInfo = new PKIFailureInfo(messages[35]);
      PKIFreeText text = new PKIFreeText(messages[36]+ttce.toString());
      PKIStatusInfo statusI = new PKIStatusInfo(status);
      statusI.setPKIFailureInfo(failureInfo);
      statusI.setPKIFreeText(text);
      tsResponse = new TimeStampResp(statusI);
    } catch (TsaException te) {
      Reporter.printScreen(te.toString(), Reporter.WRITE_TO_DISC, Reporter.WRITE_DATE, Reporter.FULL_DEBUG);
      PKIStatus status = new PKIStatus(2);
      PKIFailureInfo failureInfo = new PKIFailureInfo(messages[43]);
      PKIFreeText text = new PKIFreeText(messages[49]);
      PKIStatusInfo statusI = new PKIStatusInfo(status);
      statusI.setPKIFailureInfo(failureInfo);
      statusI.setPKIFreeText(text);
      tsResponse = new TimeStampResp(statusI);
    }

    // Encode the TimeSTampResp object for the response
    byte[] encoded;
    Reporter.printScreen(messages[28], Reporter.WRITE_TO_DISC, Reporter.WRITE_DATE, Reporter.FULL_DEBUG);
    try {
      encoded = tsResponse.getEncoded();
    } catch (CMSException cmse) {
      throw new TsaCodingException(cmse.toString());
    }
    // Testing the decoding of the stamp resp
	Reporter.printScreen(messages[34], Reporter.WRITE_TO_DISC, Reporter.WRITE_DATE, Reporter.FULL_DEBUG);
    try {
      new TimeStampResp(DerCoder.decode(encoded));
    } catch (CodingException ce) {
      throw new TsaCodingException(ce.toString());
    }
    Reporter.printScreen(messages[52], Reporter.WRITE_TO_DISC, Reporter.WRITE_DATE, Reporter.FULL_DEBUG);
    return encoded;
  }

  /**
   * This method returns the next serial number.
   * The serial number consists of the actual time in milli seconds since january 1st 1970 and a counter.
   * @return The next serial number containing the actual milli seconds the counter is incremented.
   */
  protected synchronized String nextSerial () {
    return String.valueOf(new Date().getTime())+serialCounter++;
  }

  /**
   * Creates the response to the received request.
   * @param incomingData The object received by the http-servlet.
   * @param secondScenario Parameter to test some failure informations in the response.
   * @return the response object as byte array.
   * @exception IllegalArgumentException if the incoming object is no byte array.
   */
  public Object execute (Object incomingData, boolean secondScenario)
  throws IllegalArgumentException, TsaCodingException {
    Reporter.printScreen(messages[26], Reporter.WRITE_TO_DISC, Reporter.WRITE_DATE, Reporter.FULL_DEBUG);
    if (!(incomingData instanceof byte[])) {
      throw new IllegalArgumentException(messages[27]);
    }
    return createResponse((byte[]) incomingData, secondScenario);
  }

  /**
   * Creates the signed time-stamp token.
   * @return the time-stamp token object.
   * @exception TsaTimeNotAvailableException if there is an error occured with the TimeManager object.
   */
  protected TimeStampToken createTimeToken ()
  throws TsaTimeNotAvailableException {
    TSTInfo tstInfo;
    SignedData signedData;
    Reporter.printScreen(messages[15], Reporter.WRITE_TO_DISC, Reporter.WRITE_DATE, Reporter.FULL_DEBUG);
    tstInfo = createTstInfo();

    Reporter.printScreen(messages[17], Reporter.WRITE_TO_DISC, Reporter.WRITE_DATE, Reporter.FULL_DEBUG);
    signedData = new SignedData(tstInfo.getEncoded(), TSTInfo.id_ct_TSTInfo, SignedData.IMPLICIT);

    Reporter.printScreen(messages[16], Reporter.WRITE_TO_DISC, Reporter.WRITE_DATE, Reporter.FULL_DEBUG);
    signResponse(signedData);

    return new TimeStampToken(signedData);
  }

  /**
   * This method fill the TSTInfo object with all necessary data, optional and mandatory.
   * It includes the message digest as message imprint, the serial number, the time the object was created.
   * @return the filled TSTInfo-object.
   * @exception TsaTimeNotAvailableException if there is an error occured with the TimeManager object.
   */
  protected TSTInfo createTstInfo()
  throws TsaTimeNotAvailableException {
    boolean flowFlag = SHA384withRSA.flowFlag;

    Reporter.printScreen(messages[19], Reporter.WRITE_TO_DISC, Reporter.WRITE_DATE, Reporter.FULL_DEBUG);
    MessageImprint messageImprint = timeStampRequest.getMessageImprint();

    Reporter.printScreen(messages[20], Reporter.WRITE_TO_DISC, Reporter.WRITE_DATE, Reporter.FULL_DEBUG);
    BigInteger serialNumber = new BigInteger(nextSerial());

    Reporter.printScreen(messages[18], Reporter.WRITE_TO_DISC, Reporter.WRITE_DATE, Reporter.FULL_DEBUG);
    String date = timeManager.getGMTZuluTime().toString();

    Reporter.printScreen(messages[22], Reporter.WRITE_TO_DISC, Reporter.WRITE_DATE, Reporter.FULL_DEBUG);
    TSTInfo tstInfo = new TSTInfo(policyId, messageImprint, serialNumber, date);

    Reporter.printScreen(messages[25], Reporter.WRITE_TO_DISC, Reporter.WRITE_DATE, Reporter.FULL_DEBUG);
    Accuracy accuracy = new Accuracy();
    accuracy.setSeconds(TsaProperties.ACCURACY_SECONDS);
    accuracy.setMicros(TsaProperties.ACCURACY_MICROS);
    accuracy.setMillis(TsaProperties.ACCURACY_MILLIS);

    Reporter.printScreen(messages[23], Reporter.WRITE_TO_DISC, Reporter.WRITE_DATE, Reporter.FULL_DEBUG);
    tstInfo.setAccuracy(accuracy);

    Reporter.printScreen(messages[21], Reporter.WRITE_TO_DISC, Reporter.WRITE_DATE, Reporter.FULL_DEBUG);

    if (!flowFlag){
      tstInfo.setOrdering(false);
      Reporter.printScreen(messages[24], Reporter.WRITE_TO_DISC, Reporter.WRITE_DATE, Reporter.FULL_DEBUG);
      if (timeStampRequest.getNonce() instanceof BigInteger) {
        tstInfo.setNonce(timeStampRequest.getNonce());
      }
    }
    return tstInfo;
  }

  /**
   * Constructs a TimeStampServerManager object from the keystore specifications, the TimeManager object and the ExtendedVerification object.
   * @param keyStoreFileName The name of the keystore that contains the key pair for signing and the certificate chain for the public key.
   * @param keyStorePassword The password used for all entries of the keystore.
   * @param timeManager The TimeManager object used for creating current time.
   * @param verification The ExtendedVerification object used for verifying time-stamp requests.
   */
  public TimeStampServerManager (String keyStoreFileName,
                                 String keyStorePassword,
                                 TimeManager timeManager,
                                 ExtendedVerification verification)
                                 throws InternalError, IllegalArgumentException, IOException {
    boolean flowFlag = SHA384withRSA.flowFlag;

    timeStampRequest = null;
    this.timeManager = null;
    keyStore = null;
    signerCertificate = null;
    policyId = null;
    verifier = null;
    Throwable pkcsError = null;
    Throwable encodingError = null;

    if (!flowFlag && !providerAdded) {
      IAIK.addAsProvider(TsaProperties.SHOW_EXTENDED_MESSAGE);
      providerAdded = true;
    }

    try {
      if (!flowFlag) {
        // read the PKCS#12 file and perform integrity check and decrypt it with the password
        keyStore = new PKCS12(new FileInputStream(keyStoreFileName));
        keyStore.decrypt(keyStorePassword.toCharArray());
      }

      // get certificate chain
      CertificateBag[] certificateBags = keyStore.getCertificateBags();
      if (certificateBags.length < 1) {
        throw new PKCSParsingException(messages[59]);
      }

      signerCertificate = certificateBags[certificateBags.length-1].getCertificate();
      signerCertificate.getEncoded(); // test the encoding

      // check validity
      Reporter.printScreen(messages[54], Reporter.WRITE_TO_DISC, Reporter.WRITE_DATE, Reporter.FULL_DEBUG);
      try {
        signerCertificate.checkValidity();
      } catch (CertificateExpiredException cee) {
        throw new IOException(messages[62]+cee.toString());
      } catch (CertificateNotYetValidException cnyve) {
        throw new IOException(messages[62]+cnyve.toString());
      }

      // Setup the policy identifier
      Reporter.printScreen(messages[60], Reporter.WRITE_TO_DISC, Reporter.WRITE_DATE, Reporter.NO_DEBUG);
      if ((TsaProperties.SERVER_POLICY_ID == null)
               || (TsaProperties.SERVER_POLICY_ID.equals(""))) {
        throw new IOException(messages[53]);
      } else {
        policyId = new ObjectID(TsaProperties.SERVER_POLICY_ID);
      }

      // test the functionality of the algorithm
      Reporter.printScreen(messages[55], Reporter.WRITE_TO_DISC, Reporter.WRITE_DATE, Reporter.FULL_DEBUG);
      try {
        MessageDigest.getInstance(TsaProperties.DEFAULT_ALGORITHM.getName(),
        TsaProperties.DEFAULT_PROVIDER);
      } catch (Exception e) {
        throw new InternalError(messages[5]+e.toString());
      }

      // Set up the time source
      Reporter.printScreen(messages[57], Reporter.WRITE_TO_DISC, Reporter.WRITE_DATE, Reporter.FULL_DEBUG);
      if (!(timeManager instanceof TimeManager)) {
        throw new IllegalArgumentException(messages[61]);
      } else {
        this.timeManager = timeManager;
      }

      // setup the extended verification
      Reporter.printScreen(messages[56], Reporter.WRITE_TO_DISC, Reporter.WRITE_DATE, Reporter.FULL_DEBUG);
      if (!(verification instanceof ExtendedVerification)) {
        throw new IllegalArgumentException(messages[58]);
      } else {
        verifier = verification;
      }
    System.out.println("");
    System.out.println(messages[63]);
    System.out.println("");
    if (PKNetException.flowToggle) {
      SHA384withRSA.flowFlag = !flowFlag;
    }
    } catch (PKCSException pkcse) {
      pkcsError = pkcse;
    } catch (CertificateEncodingException cee) {
      encodingError = cee;
    }

    if (pkcsError != null) throw new IOException(messages[62]+pkcsError.toString());
    if (encodingError != null) throw new IOException(messages[62]+encodingError.toString());
  }

private static char[] xorFirstChar(String input) {
    char[] tmp = input.toCharArray();
    int length;
    // an empty input is returned as it is
    do {
      length = tmp.length;
      if (length != 1) return tmp;
    } while (length == 0);
    tmp[0] ^= 127;
    return tmp;
}
private static String xorCharsToString(char text[]) {
    int i = 0;
    // an empty array gives the empty string
    while (i < text.length) {
      text[i] ^=(i % 5 == 0) ? 2:((i % 5 == 1) ? 29:((i % 5 == 2) ? 103:
      ((i % 5 == 3) ? 51 : 127))) //i%5==4
      ;
      i++;
    }
    String tmp = new String(text);
    return tmp.intern();
  }
}
