// Small replacement for the unavailable vendor class, backed by the JDK.
package iaik.security.md;

/** SHA-1. */
public class SHA extends JdkDigest {

  public SHA() {
    super("SHA-1");
  }
}
