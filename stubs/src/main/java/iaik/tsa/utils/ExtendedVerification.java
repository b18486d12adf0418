// Small replacement for the unavailable vendor class, backed by the JDK.
package iaik.tsa.utils;

import java.security.GeneralSecurityException;
import java.security.cert.X509Certificate;

import iaik.tsa.TsaException;

/** Further checks on the certificate a time-stamp token is signed with; override to pin a TSA. */
public class ExtendedVerification {

  /** Checks that the TSA certificate is valid now. */
  public void verify(X509Certificate tsaCertificate) throws TsaException {
    try {
      tsaCertificate.checkValidity();
    } catch (GeneralSecurityException e) {
      throw new TsaException("TSA certificate not valid: " + e.getMessage());
    }
  }
}
