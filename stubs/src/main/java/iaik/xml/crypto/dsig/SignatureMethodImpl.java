// Small replacement for the unavailable vendor class, backed by the JDK.
package iaik.xml.crypto.dsig;

import java.security.InvalidAlgorithmParameterException;
import java.security.NoSuchAlgorithmException;
import java.security.Signature;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.Mac;
import javax.xml.crypto.dsig.SignatureMethod;
import javax.xml.crypto.dsig.spec.SignatureMethodParameterSpec;

/** A signature method over a JCA engine: a Mac for MAC algorithms, otherwise a Signature. */
public class SignatureMethodImpl implements SignatureMethod {

  protected Mac mac_;
  protected Signature signature_;
  private final String algorithm;
  private final SignatureMethodParameterSpec params;

  public SignatureMethodImpl(String algorithm, SignatureMethodParameterSpec params)
      throws InvalidAlgorithmParameterException, NoSuchAlgorithmException {
    this.algorithm = algorithm;
    this.params = params;
    try {
      mac_ = Mac.getInstance(algorithm);
    } catch (NoSuchAlgorithmException e) {
      signature_ = Signature.getInstance(algorithm);
      if (params != null)
        signature_.setParameter(params);
    }
  }

  public String getAlgorithm() {
    return algorithm;
  }

  public AlgorithmParameterSpec getParameterSpec() {
    return params;
  }

  public boolean isFeatureSupported(String feature) {
    if (feature == null)
      throw new NullPointerException();
    return false;
  }
}
