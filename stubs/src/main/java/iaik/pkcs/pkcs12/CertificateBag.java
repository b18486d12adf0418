// Small replacement for the unavailable vendor class, backed by the JDK.
package iaik.pkcs.pkcs12;

import iaik.x509.X509Certificate;

public class CertificateBag {

  private final X509Certificate certificate;

  CertificateBag(X509Certificate certificate) {
    this.certificate = certificate;
  }

  public X509Certificate getCertificate() {
    return certificate;
  }

  public static X509Certificate[] getCertificates(CertificateBag[] bags) {
    X509Certificate[] certificates = new X509Certificate[bags.length];
    for (int i = 0; i < bags.length; i++) {
      certificates[i] = bags[i].certificate;
    }
    return certificates;
  }
}
