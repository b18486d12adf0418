// Small replacement for the unavailable vendor class, backed by the JDK.
package iaik.security.random;

import java.security.SecureRandom;

public final class SecRandom {

  private static final SecureRandom DEFAULT = new SecureRandom();

  private SecRandom() {
  }

  /** The shared, self-seeded generator. */
  public static SecureRandom getDefault() {
    return DEFAULT;
  }
}
