// Small replacement for the unavailable vendor class, backed by the JDK.
package iaik.xml.crypto.utils;

import javax.xml.crypto.Data;
import javax.xml.crypto.URIDereferencer;
import javax.xml.crypto.URIReference;
import javax.xml.crypto.URIReferenceException;
import javax.xml.crypto.XMLCryptoContext;
import javax.xml.crypto.dsig.XMLSignatureFactory;

/** Dereferences same-document and external URIs with the JDK's default XML Signature dereferencer. */
public class URIDereferencerImpl implements URIDereferencer {

  public Data dereference(URIReference uriReference, XMLCryptoContext context) throws URIReferenceException {
    return XMLSignatureFactory.getInstance("DOM").getURIDereferencer().dereference(uriReference, context);
  }
}
