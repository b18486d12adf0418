/*
 * Builds, once at class load, shared static DOM Load and Save objects: a synchronous parser and a
 * serializer taken from the registry's "LS" implementation.
 */
package elwe;

import org.w3c.dom.bootstrap.DOMImplementationRegistry;
import org.w3c.dom.ls.DOMImplementationLS;
import org.w3c.dom.ls.LSParser;
import org.w3c.dom.ls.LSSerializer;

public class XMLUtils {
	public static DOMImplementationRegistry domir;
	public static DOMImplementationLS domils;
	public static LSParser lsp;
	public static LSSerializer lss;
	static {
		try {
			domir = DOMImplementationRegistry.newInstance();

			domils = (DOMImplementationLS) domir.getDOMImplementation("LS");
			// Synchronous mode makes parse calls return only after the document is fully built.
			lsp = domils.createLSParser(
					DOMImplementationLS.MODE_SYNCHRONOUS, null);
			lss = domils.createLSSerializer();
		} catch (Throwable t) {
			t.printStackTrace();
		}
	}
}
