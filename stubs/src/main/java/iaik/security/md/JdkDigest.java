// Small replacement for the unavailable vendor class, backed by the JDK.
package iaik.security.md;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;

/** A MessageDigest handing its work to the JDK's own (SUN) engine of the same algorithm. */
abstract class JdkDigest extends MessageDigest {

  private final MessageDigest engine;

  JdkDigest(String algorithm) {
    super(algorithm);
    try {
      engine = MessageDigest.getInstance(algorithm, "SUN");
    } catch (NoSuchAlgorithmException | NoSuchProviderException e) {
      throw new IllegalStateException(e);
    }
  }

  protected void engineUpdate(byte input) {
    engine.update(input);
  }

  protected void engineUpdate(byte[] input, int offset, int len) {
    engine.update(input, offset, len);
  }

  protected byte[] engineDigest() {
    return engine.digest();
  }

  protected void engineReset() {
    engine.reset();
  }
}
