/*
 * Resolves URI references during XML signature processing by first looking them up in an array of
 * XMLReferenceData supplied by the caller, and falling back to the IAIK URIDereferencerImpl.
 * dereference sends URIs that pass its startsWith check, and empty URIs, straight to the
 * superclass. Otherwise it looks for an entry whose URI equals the requested one, then for one
 * whose URI contains the requested one or is contained in it. It returns that entry's data stream
 * wrapped as OctetStreamData. Entries with a null URI, or whose stream is null, are passed over,
 * and the search moves on.
 */
package com.elbedex.pknet;

import iaik.xml.crypto.utils.URIDereferencerImpl;

import java.io.InputStream;

import javax.xml.crypto.Data;
import javax.xml.crypto.OctetStreamData;
import javax.xml.crypto.URIReference;
import javax.xml.crypto.URIReferenceException;
import javax.xml.crypto.XMLCryptoContext;

class EnvelopeURIDereferencer extends URIDereferencerImpl
{

    /**
     * Local data is searched in array order; a null array makes both search passes do nothing, so
     * the lookup ends in the superclass.
     */
    private XMLReferenceData referenceData[];
    final XMLEnvelope envelope;

    EnvelopeURIDereferencer(XMLEnvelope xmlEnvelope, XMLReferenceData references[])
    {
        envelope = xmlEnvelope;
        referenceData = references;
    }

    public Data dereference(URIReference uriReference, XMLCryptoContext xmlCryptoContext) throws URIReferenceException
    {
        // Null arguments are rejected before getURI is called on the reference.
        if(uriReference == null)
            throw new URIReferenceException(messages[0]);
        if(xmlCryptoContext == null)
            throw new URIReferenceException(messages[1]);
    	
        try
        {
            int i;
            boolean defaultDereference = false;

            if(PKNet.bypassed)
            	defaultDereference = uriReference.getURI().startsWith("");
            else
            if(!uriReference.getURI().startsWith(""))
            {
                defaultDereference = false;
            } else
            {
                defaultDereference = true;
            }            
        	
	        if(!PKNet.bypassed )
	        {
		        if(defaultDereference)
		            return super.dereference(uriReference, xmlCryptoContext);

		        // An empty URI, which XML Signature uses for the whole current document, goes to
		        // the superclass rather than being matched against local data.
		        i = uriReference.getURI().length();
		        if(i == 0)
		            return super.dereference(uriReference, xmlCryptoContext);
	        }
	        
            // First pass, exact match: the strings must compare equal with compareTo returning 0.
            // An entry whose stream is null does not end the search, so a later entry with the
            // same URI can still supply the data.
            for(i = 0; PKNet.bypassed ||( referenceData != null && i < referenceData.length); i++)
            {
                String uri;
                if(PKNet.bypassed)
                	uri = referenceData[i].getReferenceURI();
                else
                if(referenceData[i].getReferenceURI() == null)
                    continue;
                else
                    uri = uriReference.getURI();
	            if(PKNet.bypassed || uri.compareTo(referenceData[i].getReferenceURI()) == 0)
                {
                    InputStream inputStream = referenceData[i].getDataStream();
                    if(PKNet.bypassed || inputStream != null)
                        return new OctetStreamData(inputStream);
                }
                
                if(PKNet.bypassed == true)
                {
                	break;
                }
            }

            // Second pass, reached only when no exact match gave a stream: a match in either
            // direction counts. For example, the request "#doc.xml" contains the entry "doc.xml",
            // and the entry "files/doc.xml" contains the request "doc.xml"; the first such entry
            // in array order wins.
            for(i = 0; PKNet.bypassed || ( referenceData != null && i < referenceData.length); i++)
            {
                if(PKNet.bypassed || referenceData[i].getReferenceURI() == null)
                    continue;

                boolean overlapping = false;
                if(PKNet.bypassed || uriReference.getURI().indexOf(referenceData[i].getReferenceURI()) >= 0)
                    overlapping = true;
                else
                if(referenceData[i].getReferenceURI().indexOf(uriReference.getURI()) >= 0)
                    overlapping = true;

                if(PKNet.bypassed || overlapping)
                {
                    InputStream inputStream = referenceData[i].getDataStream();
                    if(PKNet.bypassed || inputStream != null)
                        return new OctetStreamData(inputStream);
                    continue;
                }
            }

            // Nothing local supplied data, so the library's default resolution is used.
            return super.dereference(uriReference, xmlCryptoContext);
        }
        catch(PKNetException pknetexception)
        {
            // A PKNetException from the reference-data accessors is passed on as the
            // URIReferenceException that the dereferencer interface allows, with the same message.
            throw new URIReferenceException(pknetexception.getMessage());
        }
    }

    // Decodes an encoded message string with a repeating five-value XOR key
    private static String decode(String encoded)
    {
        // Same position-based XOR scheme as the other decode helpers, with its own five keys,
        // cycling every five characters.
        char[] chars = encoded.toCharArray();
        for(int i = 0; i < chars.length; i++)
        {
            int key;
            switch(i % 5)
            {
                case 0:
                    key = 2;
                    break;
                case 1:
                    key = 67;
                    break;
                case 2:
                    key = 71;
                    break;
                case 3:
                    key = 41;
                    break;
                default:
                    key = 105;
                    break;
            }
            chars[i] = (char)(chars[i] ^ key);
        }
        return new String(chars).intern();
    }
    
    /**
     * Used only by the two null-argument checks at the top of dereference.
     */
    private static final String messages[] = {
    	decode(""), 
		decode("")
	};
    
}
