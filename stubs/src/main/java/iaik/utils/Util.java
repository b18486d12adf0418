// Small replacement for the unavailable vendor class, backed by the JDK.
package iaik.utils;

import java.util.Arrays;
import java.util.HexFormat;

public final class Util {

  private Util() {
  }

  /** The bytes as colon-separated hex pairs. */
  public static String toString(byte[] bytes) {
    return bytes == null ? "null" : HexFormat.ofDelimiter(":").formatHex(bytes);
  }

  public static int calculateHashCode(byte[] bytes) {
    return Arrays.hashCode(bytes);
  }
}
