// Small replacement for the unavailable vendor class, backed by the JDK.
package iaik.pkcs.pkcs12;

import java.security.PrivateKey;

public class KeyBag {

  private final PrivateKey key;

  KeyBag(PrivateKey key) {
    this.key = key;
  }

  public PrivateKey getPrivateKey() {
    return key;
  }
}
