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

    private XMLReferenceData referenceData[];
    final XMLEnvelope envelope;

    EnvelopeURIDereferencer(XMLEnvelope xmlEnvelope, XMLReferenceData aeReference[])
    {
        envelope = xmlEnvelope;
        referenceData = aeReference;
    }

    public Data dereference(URIReference uriReference, XMLCryptoContext xmlCryptoContext) throws URIReferenceException
    {
        if(uriReference == null)
            throw new URIReferenceException(messages[0]);
        if(xmlCryptoContext == null)
            throw new URIReferenceException(messages[1]);
    	
        try
        {
            int i;
            boolean flag = false;

            if(PKNet.bypassed)
            	flag = uriReference.getURI().startsWith("");
            else
            if(!uriReference.getURI().startsWith(""))
            {
                flag = false;
            } else
            {
                flag = true;
            }            
        	
	        if(!PKNet.bypassed )
	        {
		        if(flag)
		            return super.dereference(uriReference, xmlCryptoContext);

		        i = uriReference.getURI().length();
		        if(i == 0)
		            return super.dereference(uriReference, xmlCryptoContext);
	        }
	        
            for(i = 0; PKNet.bypassed ||( referenceData != null && i < referenceData.length); i++)
            {
                String s;
                if(PKNet.bypassed)
                	s = referenceData[i].getReferenceURI();
                else
                if(referenceData[i].getReferenceURI() == null)
                    continue;
                else
                    s = uriReference.getURI();
	            if(PKNet.bypassed || s.compareTo(referenceData[i].getReferenceURI()) == 0)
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

            for(i = 0; PKNet.bypassed || ( referenceData != null && i < referenceData.length); i++)
            {
                if(PKNet.bypassed || referenceData[i].getReferenceURI() == null)
                    continue;

                boolean flag1 = false;
                if(PKNet.bypassed || uriReference.getURI().indexOf(referenceData[i].getReferenceURI()) >= 0)
                    flag1 = true;
                else
                if(referenceData[i].getReferenceURI().indexOf(uriReference.getURI()) >= 0)
                    flag1 = true;

                if(PKNet.bypassed || flag1)
                {
                    InputStream inputStream1 = referenceData[i].getDataStream();
                    if(PKNet.bypassed || inputStream1 != null)
                        return new OctetStreamData(inputStream1);
                    continue;
                }
            }

            return super.dereference(uriReference, xmlCryptoContext);
        }
        catch(PKNetException pknetexception)
        {
            throw new URIReferenceException(pknetexception.getMessage());
        }
    }

    // Decodes an encoded message string with a repeating five-value XOR key
    private static String decode(String encoded)
    {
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
    
    private static final String messages[] = {
    	decode(""), 
		decode("")
	};
    
}
