// Small replacement for the unavailable vendor class, backed by the JDK.
package iaik.utils;

import java.security.MessageDigest;

public final class CryptoUtils {

  private CryptoUtils() {
  }

  /** True if both blocks hold the same bytes, compared in constant time. */
  public static boolean equalsBlock(byte[] a, byte[] b) {
    return MessageDigest.isEqual(a, b);
  }
}
