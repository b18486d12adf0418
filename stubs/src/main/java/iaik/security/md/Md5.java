// Small replacement for the unavailable vendor class, backed by the JDK.
package iaik.security.md;

public class Md5 extends JdkDigest {

  public Md5() {
    super("MD5");
  }
}
