// Small replacement for the unavailable vendor class, backed by the JDK.
package iaik.xml.crypto.xades.dom;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Base of the XAdES DOM structures: keeps which class implements a XAdES element. */
public class XadesDOMStructure {

  /** Implementation class names keyed by namespace URI and local name of the element. */
  protected static final Map<String, String> implClasses = new ConcurrentHashMap<>();

  protected static void putImplClass(String namespaceUri, String localName, String implClassName) {
    implClasses.put("{" + namespaceUri + "}" + localName, implClassName);
  }
}
