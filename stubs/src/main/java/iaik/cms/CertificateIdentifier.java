// Small replacement for the unavailable vendor class, backed by BouncyCastle.
package iaik.cms;

import org.bouncycastle.asn1.cms.SignerIdentifier;

import iaik.x509.X509Certificate;

/** Identifies a signer's certificate (CMS SignerIdentifier). */
public abstract class CertificateIdentifier {

  CertificateIdentifier() {
  }

  /** @return whether the given certificate is the one identified */
  public abstract boolean identifiesCert(X509Certificate cert);

  abstract SignerIdentifier toSignerIdentifier();
}
