// Small replacement for the unavailable vendor class, backed by the JDK.
package iaik.cms;

import java.io.OutputStream;
import java.security.DigestOutputStream;
import java.security.MessageDigest;

/** Hashes all data written through its output stream on the way to the wrapped stream. */
public class OutputStreamHashEngine {

  private final DigestOutputStream out;

  OutputStreamHashEngine(MessageDigest digest, OutputStream os) {
    out = new DigestOutputStream(os, digest);
  }

  public OutputStream getOutputStream() {
    return out;
  }

  /** @return the digest of the data written so far (and resets the engine) */
  public byte[] getHash() {
    return out.getMessageDigest().digest();
  }
}
