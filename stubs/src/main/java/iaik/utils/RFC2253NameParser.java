// Small replacement for the unavailable vendor class, backed by the JDK.
package iaik.utils;

import iaik.asn1.ObjectID;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class RFC2253NameParser {

  /** Extra attribute-type keywords, upper-cased, with their object identifiers. */
  static final Map<String, ObjectID> KEYWORDS = new ConcurrentHashMap<>();

  private RFC2253NameParser() {
  }

  /** Makes the keyword stand for the attribute type in names; a later call replaces an earlier one. */
  public static void register(String keyword, ObjectID type) {
    if (keyword == null || type == null) {
      throw new IllegalArgumentException("keyword and type must be given");
    }
    KEYWORDS.put(keyword.trim().toUpperCase(java.util.Locale.ROOT), type);
  }
}
