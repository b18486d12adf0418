// Small replacement for the unavailable vendor class, backed by the JDK.
package iaik.utils;

import java.io.IOException;
import java.lang.reflect.Array;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Base64;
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

  /** MIME Base64: lines of 76 characters ended by CRLF. */
  public static byte[] Base64Encode(byte[] data) {
    return Base64.getMimeEncoder().encode(data);
  }

  /** Decodes Base64, skipping line breaks. */
  public static byte[] Base64Decode(byte[] data) {
    return Base64.getMimeDecoder().decode(data);
  }

  public static String toASCIIString(byte[] bytes) {
    return new String(bytes, StandardCharsets.US_ASCII);
  }

  /** A new array of the same element type and the new length, holding the leading elements. */
  public static Object resizeArray(Object array, int newLength) {
    Object resized = Array.newInstance(array.getClass().getComponentType(), newLength);
    System.arraycopy(array, 0, resized, 0, Math.min(Array.getLength(array), newLength));
    return resized;
  }

  public static void saveToFile(byte[] data, String fileName) throws IOException {
    Files.write(Paths.get(fileName), data);
  }
}
