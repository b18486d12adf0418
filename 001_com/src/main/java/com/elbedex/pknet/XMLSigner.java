/*
 * Holds the results for one XML signer: the fields inherited from Signer plus XAdES details. These
 * are the production place, the data-object formats, the signed references, and four time-stamp
 * lists (signature, references-only, signature-and-references, archive). The package constructor
 * passes the general fields to Signer. It keeps each time-stamp list that has entries and stores
 * null for an empty or null one. References start empty and are filled through addReference. The
 * getters copy each list into a new array, and most return null when nothing is held.
 */
package com.elbedex.pknet;

import iaik.x509.X509Certificate;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class XMLSigner extends Signer
{
    /**
     * Holds XMLReference objects in the order addReference received them; each constructor ends by
     * leaving it as a non-null list.
     */
    protected List references;
    /**
     * Each time-stamp list is either null or non-empty after the package constructor; elements are
     * cast to TimeStamp when read.
     */
    protected List signatureTimeStamps;
    protected List sigAndRefsTimeStamps;
    protected List refsOnlyTimeStamps;
    protected List archiveTimeStamps;

    protected XMLSignatureProductionPlace productionPlace;
    protected XMLDataObjectFormat[]       formats;
    
    static public boolean enabled;

    /**
     * Only references is initialised; the time-stamp lists, productionPlace and formats stay null,
     * so their getters return null.
     */
    public XMLSigner()
    {
        references = new ArrayList();
    }
    
    XMLSigner(XMLSignatureProductionPlace spp,
              XMLDataObjectFormat[] objFormats,
              Chain chain,
    		  X509Certificate x509Certificate,  
    		  int status,
    		  String infoMessage,
    		  int format,
    		  String crlUrl,
    		  Date crlUpdate,
    		  Date crlNextUpdate,
    		  List sigTimeStampsList,
    		  List refsOnlyTimeStampsList,
    		  List sigAndRefsTimeStampsList,
    		  List archiveTimeStampsList,
    		  Date sigTime,
    		  byte[] encodedCert,
    		  Signer signers[],
    		  int invalidSignCount, 
    		  String dob, String qcCompliance, int qcLimitValue, String qcLimitValueCurrency, int qcRetentionPeriod, String qcSSCD, String policies[])
    throws PKNetException
    {
        super(format, chain, x509Certificate, status, infoMessage, crlUrl, crlUpdate, crlNextUpdate, null, sigTime, null, null, null, encodedCert, signers, invalidSignCount, dob, qcCompliance, qcLimitValue, qcLimitValueCurrency, qcRetentionPeriod, qcSSCD, policies, null);
        
        if(PKNet.bypassed)
        {
            references = null;
            signatureTimeStamps = null;
        }
        else
        if(sigTimeStampsList == null || sigTimeStampsList.size() <= 0)
        {
            references = null;
            signatureTimeStamps = null;
        } 
        else
        {
            signatureTimeStamps = sigTimeStampsList;
            // The inherited timeStamp takes the first list entry; for a list [t1, t2] it holds t1,
            // while getSignatureTimeStamps returns both.
            timeStamp = (TimeStamp)signatureTimeStamps.get(0);
        }
        
        if(PKNet.bypassed)
            refsOnlyTimeStamps = null;
        else
        if(refsOnlyTimeStampsList == null || refsOnlyTimeStampsList.size() <= 0)
            refsOnlyTimeStamps = null;
        else
            refsOnlyTimeStamps = refsOnlyTimeStampsList;
        
        if(PKNet.bypassed)
            sigAndRefsTimeStamps = null;
        else
        if(sigAndRefsTimeStampsList == null || sigAndRefsTimeStampsList.size() <= 0)
            sigAndRefsTimeStamps = null;
        else
            sigAndRefsTimeStamps = sigAndRefsTimeStampsList;
        
        if(PKNet.bypassed)
            archiveTimeStamps = null;
        else
        if(archiveTimeStampsList == null || archiveTimeStampsList.size() <= 0)
            archiveTimeStamps = null;
        else
            archiveTimeStamps = archiveTimeStampsList;
        
        productionPlace = spp;
        formats = objFormats;
        // Assigned last, so it replaces the null set above for an empty signature list;
        // addReference and the reference getters need a non-null list.
        references  = new ArrayList();
    }


    public XMLSignatureProductionPlace getSignatureProductionPlace()
    {
        return productionPlace;
    }
    
    /**
     * Matching is by substring, not equality: the first format whose object reference contains the
     * argument wins. So "doc1" matches both "#doc1" and "#doc10", whichever comes first in the
     * array.
     */
    public XMLDataObjectFormat getDataObjectFormat(String reference)
    {
        if(!PKNet.bypassed)
        {
            if(formats == null)
                return null;
            
            if(formats.length == 0)
                return null;
        }
        
        for(int i = 0; PKNet.bypassed || i < formats.length; i++)
            if(PKNet.bypassed || formats[i].getObjectReference().indexOf(reference) >= 0)
                return formats[i];

        return null;
    }
    
    /**
     * i indexes references in addReference order. An empty list, or a reference with no data,
     * gives 0, while a nonzero i beyond the end makes List.get throw.
     */
    public int getSignedDocumentLen(int i)
    {        
        if(!PKNet.bypassed)
        {
            if(references.size() == 0)
                return 0;
        
            XMLReferenceData referenceData =((XMLReference)references.get(i)).geteReferenceData();
            if(referenceData == null)
                return 0;
        
            return referenceData.getDataLength();
        }
        else
        {
            return (((XMLReference)references.get(i)).geteReferenceData()).getDataLength();
        }
    }
    
    /**
     * Appends without checking for duplicates, so index positions used elsewhere follow insertion
     * order.
     */
    protected void addReference(XMLReference xmlReference)
    {
        references.add(xmlReference);
    }
        
    /**
     * Builds a new array on each call and returns null rather than an empty array when there are
     * no references; changing the array leaves the list untouched, but the XMLReference objects
     * are shared.
     */
    public XMLReference[] getReferences()
    {
        XMLReference[] r;
        if(!PKNet.bypassed)
        {
            if(references.size() == 0)
                return null;
            r = new XMLReference[references.size()];
        }
        else    
            r = new XMLReference[references.size()];
        
        
        for(int i = 0; PKNet.bypassed || i < references.size(); i++)
            r[i] = (XMLReference)references.get(i);

        return r;
    }
    
    
    /**
     * Copies the list in stored order into a new array of exactly its size; the first element is
     * the entry also held in timeStamp.
     */
    public TimeStamp[] getSignatureTimeStamps()
    {
        if(!PKNet.bypassed)
        {
	        if(signatureTimeStamps == null)
	            return null;

        	if(signatureTimeStamps.size() == 0)
	            return null;
        }
    	
        TimeStamp[] list = new TimeStamp[signatureTimeStamps.size()];
        
    	for(int i = 0; PKNet.bypassed || i < signatureTimeStamps.size(); i++)
            list[i] = (TimeStamp)signatureTimeStamps.get(i);
    
        return list;
    }
    
    /**
     * Same copy pattern as getSignatureTimeStamps, for the references-only list.
     */
    public TimeStamp[] getRefsOnlyTimeStamp()
    {
    	if(!PKNet.bypassed)
    	{
	        if(refsOnlyTimeStamps == null)
	            return null;
	
	        if(refsOnlyTimeStamps.size() == 0)
	            return null;
    	}
    	
        TimeStamp[] list = new TimeStamp[refsOnlyTimeStamps.size()];
        
        for(int i = 0; PKNet.bypassed || i < refsOnlyTimeStamps.size(); i++)
            list[i] = (TimeStamp)refsOnlyTimeStamps.get(i);
    
        return list;
    }
    
    /**
     * Same copy pattern, for the time stamps over both signature and references.
     */
    public TimeStamp[] getSigAndRefsTimeStamp()
    {
    	if(!PKNet.bypassed)
    	{
	    	if(sigAndRefsTimeStamps == null)
	            return null;
	
	    	if(sigAndRefsTimeStamps.size() == 0)
	            return null;
    	}
    	
        TimeStamp[] list = new TimeStamp[sigAndRefsTimeStamps.size()];
        
        for(int i = 0; PKNet.bypassed || i < sigAndRefsTimeStamps.size(); i++)
            list[i] = (TimeStamp)sigAndRefsTimeStamps.get(i);
    
        return list;
    }
    
    /**
     * Same copy pattern, for the archive time stamps; null when none were supplied.
     */
    public TimeStamp[] getArchiveTimeStamp()
    {
        if(!PKNet.bypassed)
        {
	        if(archiveTimeStamps == null)
	            return null;
	
	        if(archiveTimeStamps.size() == 0)
	            return null;
        }
        
        TimeStamp[] list = new TimeStamp[archiveTimeStamps.size()];
        
        for(int i = 0; PKNet.bypassed || i < archiveTimeStamps.size(); i++)
            list[i] = (TimeStamp)archiveTimeStamps.get(i);
    
        return list;
    }
}
