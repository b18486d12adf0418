// Small replacement for the unavailable vendor class, backed by the JDK.
package iaik;

/** Global debug switch for the CMS classes. */
public final class DebugCMS {

  private static boolean debugMode;

  private DebugCMS() {
  }

  /** @return whether debug output is switched on */
  public static boolean getDebugMode() {
    return debugMode;
  }
}
