// Small replacement for the unavailable vendor class, backed by the JDK.
package iaik.security.provider;

import java.security.Provider;
import java.security.Security;

/** A provider offering the MD5 and SHA-1 digests of iaik.security.md. */
public class IAIK extends Provider {

  public IAIK() {
    super("IAIK", "1.0", "MD5 and SHA-1 digests over the JDK");
    put("MessageDigest.MD5", "iaik.security.md.Md5");
    put("MessageDigest.SHA-1", "iaik.security.md.SHA");
    put("Alg.Alias.MessageDigest.SHA", "SHA-1");
  }

  /** Adds this provider at the end of the list unless one of its name is there already. */
  public static void addAsProvider(boolean report) {
    int position = Security.getProvider("IAIK") == null ? Security.addProvider(new IAIK()) : -1;
    if (report && position > 0) {
      System.out.println("Provider IAIK added at position " + position);
    }
  }
}
