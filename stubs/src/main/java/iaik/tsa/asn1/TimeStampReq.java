// Small replacement for the unavailable vendor class, backed by BouncyCastle.
package iaik.tsa.asn1;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.math.BigInteger;

import org.bouncycastle.asn1.ASN1Boolean;
import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.x509.Extensions;

import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.DerCoder;
import iaik.asn1.ObjectID;

/** RFC 3161 TimeStampReq. */
public class TimeStampReq {

  private MessageImprint messageImprint;
  private ObjectID policy;
  private BigInteger nonce;
  private boolean certReq;
  private Extensions extensions;

  public TimeStampReq(MessageImprint messageImprint) {
    this.messageImprint = messageImprint;
  }

  public TimeStampReq(ASN1Object obj) throws CodingException {
    try {
      org.bouncycastle.asn1.tsp.TimeStampReq req =
          org.bouncycastle.asn1.tsp.TimeStampReq.getInstance(DerCoder.encode(obj));
      messageImprint = new MessageImprint(req.getMessageImprint());
      policy = req.getReqPolicy() == null ? null : new ObjectID(req.getReqPolicy().getId());
      nonce = req.getNonce() == null ? null : req.getNonce().getValue();
      certReq = req.getCertReq() != null && req.getCertReq().isTrue();
      extensions = req.getExtensions();
    } catch (RuntimeException e) {
      throw new CodingException("not a TimeStampReq: " + e.getMessage(), e);
    }
  }

  public void setNonce(BigInteger nonce) {
    this.nonce = nonce;
  }

  public BigInteger getNonce() {
    return nonce;
  }

  public void setCertReq(boolean certReq) {
    this.certReq = certReq;
  }

  public boolean getCertReq() {
    return certReq;
  }

  public void setTSAPolicyID(ObjectID policy) {
    this.policy = policy;
  }

  public ObjectID getTSAPolicyID() {
    return policy;
  }

  public MessageImprint getMessageImprint() {
    return messageImprint;
  }

  public byte[] getEncoded() {
    try {
      return new org.bouncycastle.asn1.tsp.TimeStampReq(messageImprint.bc,
          policy == null ? null : new ASN1ObjectIdentifier(policy.getID()),
          nonce == null ? null : new ASN1Integer(nonce), ASN1Boolean.getInstance(certReq), extensions)
          .getEncoded(ASN1Encoding.DER);
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
  }
}
