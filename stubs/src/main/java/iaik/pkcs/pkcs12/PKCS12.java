// Small replacement for the unavailable vendor class, backed by the JDK.
package iaik.pkcs.pkcs12;

import iaik.pkcs.PKCSException;
import iaik.x509.X509Certificate;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** A PKCS#12 file, opened by the JDK's PKCS12 KeyStore. */
public class PKCS12 {

  private final byte[] encoded;
  private KeyBag keyBag;
  private CertificateBag[] certificateBags = new CertificateBag[0];

  /** Reads (and closes) the stream. */
  public PKCS12(InputStream in) throws IOException {
    try (in) {
      encoded = in.readAllBytes();
    }
  }

  /**
   * Checks the integrity and opens the file with the password. The bags then hold the first
   * private key and its chain, root first and own certificate last.
   */
  public void decrypt(char[] password) throws PKCSException {
    try {
      KeyStore store = KeyStore.getInstance("PKCS12");
      store.load(new ByteArrayInputStream(encoded), password);
      for (String alias : Collections.list(store.aliases())) {
        if (store.entryInstanceOf(alias, KeyStore.PrivateKeyEntry.class)) {
          keyBag = new KeyBag((PrivateKey) store.getKey(alias, password));
          List<CertificateBag> bags = new ArrayList<>();
          for (Certificate c : store.getCertificateChain(alias)) {
            bags.add(0, new CertificateBag(new X509Certificate(c.getEncoded())));
          }
          certificateBags = bags.toArray(new CertificateBag[0]);
          return;
        }
      }
      throw new PKCSException("no private key in the PKCS#12 file");
    } catch (IOException | GeneralSecurityException e) {
      throw new PKCSException("cannot open the PKCS#12 file: " + e.getMessage());
    }
  }

  public KeyBag getKeyBag() {
    return keyBag;
  }

  public CertificateBag[] getCertificateBags() {
    return certificateBags;
  }
}
