// Small replacement for the unavailable vendor class, backed by BouncyCastle.
package iaik.tsa.utils;

import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.cert.CertificateException;
import java.util.Collection;

import org.bouncycastle.asn1.cmp.PKIFailureInfo;
import org.bouncycastle.asn1.cmp.PKIStatus;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.tsp.TSPException;
import org.bouncycastle.tsp.TimeStampRequest;
import org.bouncycastle.tsp.TimeStampResponse;
import org.bouncycastle.tsp.TimeStampToken;

import iaik.cms.CMSException;
import iaik.tsa.TsaException;
import iaik.tsa.TsaTokenCompromiseException;
import iaik.tsa.TsaUnacceptedExtensionsException;
import iaik.tsa.TsaUnacceptedPolicyException;
import iaik.tsa.asn1.TimeStampReq;
import iaik.tsa.asn1.TimeStampResp;

/** Checks and prints time-stamp requests and responses. */
public final class TsaUtil {

  private TsaUtil() {
  }

  /** Server side: a known digest algorithm, a digest of its length, no extensions. */
  public static void verifyTimeStampReq(TimeStampReq timeStampReq, ExtendedVerification verifier)
      throws NoSuchAlgorithmException, NoSuchProviderException, TsaUnacceptedExtensionsException,
      TsaTokenCompromiseException, TsaException {
    TimeStampRequest request = request(timeStampReq);
    if (request.hasExtensions()) {
      throw new TsaUnacceptedExtensionsException("request extensions are not accepted");
    }
    MessageDigest digest = MessageDigest.getInstance(request.getMessageImprintAlgOID().getId());
    if (request.getMessageImprintDigest().length != digest.getDigestLength()) {
      throw new TsaException("message imprint length does not fit " + digest.getAlgorithm());
    }
  }

  /**
   * Client side: the response answers the request (status, imprint, nonce, policy) and its token is
   * signed by the TSA certificate it carries, which has the critical timeStamping key usage.
   */
  public static void verifyTimeStampResp(TimeStampResp timeStampResp, TimeStampReq timeStampReq,
      ExtendedVerification verifier) throws TsaUnacceptedExtensionsException, TsaUnacceptedPolicyException,
      TsaTokenCompromiseException, TsaException {
    TimeStampResponse response = response(timeStampResp);
    int fail = response.getFailInfo() == null ? 0 : response.getFailInfo().intValue();
    if ((fail & PKIFailureInfo.unacceptedPolicy) != 0) {
      throw new TsaUnacceptedPolicyException(response.getStatusString());
    }
    if ((fail & PKIFailureInfo.unacceptedExtension) != 0) {
      throw new TsaUnacceptedExtensionsException(response.getStatusString());
    }
    TimeStampToken token = response.getTimeStampToken();
    if (token == null) {
      throw new TsaException("time-stamp refused, status " + response.getStatus() + ": " + response.getStatusString());
    }
    try {
      response.validate(request(timeStampReq));
      Collection<X509CertificateHolder> certificates = token.getCertificates().getMatches(token.getSID());
      if (certificates.isEmpty()) {
        throw new TsaException("the time-stamp token holds no TSA certificate");
      }
      X509CertificateHolder certificate = certificates.iterator().next();
      verifier.verify(new JcaX509CertificateConverter().getCertificate(certificate));
      token.validate(new JcaSimpleSignerInfoVerifierBuilder().build(certificate));
    } catch (TSPException | OperatorCreationException | CertificateException e) {
      throw new TsaException("time-stamp not valid: " + e.getMessage());
    }
  }

  public static void displayTimeStampResp(TimeStampResp timeStampResp) throws TsaTokenCompromiseException {
    try {
      TimeStampResponse response = response(timeStampResp);
      TimeStampToken token = response.getTimeStampToken();
      System.out.println("status " + response.getStatus() + (token == null ? " " + response.getStatusString()
          : ", time " + token.getTimeStampInfo().getGenTime() + ", serial " + token.getTimeStampInfo().getSerialNumber()));
    } catch (TsaTokenCompromiseException e) {
      throw e;
    } catch (TsaException e) {
      System.out.println(e.getMessage());
    }
  }

  public static void displayTimeStampReq(TimeStampReq timeStampReq) {
    System.out.println("time-stamp request: nonce " + timeStampReq.getNonce()
        + ", certReq " + timeStampReq.getCertReq() + ", policy " + timeStampReq.getTSAPolicyID());
  }

  private static TimeStampRequest request(TimeStampReq timeStampReq) throws TsaException {
    try {
      return new TimeStampRequest(timeStampReq.getEncoded());
    } catch (IOException e) {
      throw new TsaException("bad time-stamp request: " + e.getMessage());
    }
  }

  /** @throws TsaTokenCompromiseException if the TSA reports its key revoked */
  private static TimeStampResponse response(TimeStampResp timeStampResp) throws TsaException {
    TimeStampResponse response;
    try {
      response = new TimeStampResponse(timeStampResp.getEncoded());
    } catch (IOException | TSPException | CMSException e) {
      throw new TsaException("bad time-stamp response: " + e.getMessage());
    }
    if (response.getStatus() >= PKIStatus.REVOCATION_WARNING) {
      throw new TsaTokenCompromiseException(response.getStatusString());
    }
    return response;
  }
}
