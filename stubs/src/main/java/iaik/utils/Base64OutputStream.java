// Small replacement for the unavailable vendor class, backed by the JDK.
package iaik.utils;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Base64;

/** Writes Base64 of what it is given, lines of 76 characters ended by lineSeparator; close() writes the tail. */
public class Base64OutputStream extends FilterOutputStream {

  public Base64OutputStream(OutputStream out, byte[] lineSeparator) {
    super(Base64.getMimeEncoder(76, lineSeparator).wrap(out));
  }

  public void write(byte[] b, int off, int len) throws IOException {
    out.write(b, off, len);
  }
}
