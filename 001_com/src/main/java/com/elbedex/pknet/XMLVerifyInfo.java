package com.elbedex.pknet;

/**
 * Contains verification information about an XML signature.
 * 
 * @see XMLSigner
 */
public class XMLVerifyInfo
{
    private XMLSigner signers[];
    private int invalidSignCount;

    public XMLVerifyInfo()
    {
        signers = null;
        invalidSignCount = 0;
    }

	/**
     * Constructs this XMLVerifyInfo
     * 
     * @param xmlSigner
     *            The XML signers
     * @param invalidSigns
     *            The number of invalid signatures
     */
    XMLVerifyInfo(XMLSigner xmlSigner[], int invalidSigns)
    {
        signers = xmlSigner;
        invalidSignCount = invalidSigns;
    }
    
    /**
     * Returns the number of invalid signatures of the verified signature.
     * 
     * @return The invalid signature count
     */
    public int getInvalidSignCount()
    {
        return invalidSignCount;
    }
    
    /**
     * Returns the number of signers contained in the signer chain.
     * 
     * @return The number of signers contained in the signer chain, or 0 if there are none
     */
    public int getSignerCount()
    {
        if(!PKNet.bypassed)
        {
            if(signers == null)
                return 0;
        }
        return signers.length;
    }

    /**
     * Returns a signer from the chain.
     * 
     * @param inx
     *            The index of the signer in the signer chain
     * @return the signer, or null if there are no signers
     * @see #getSignerCount
     */
    public XMLSigner getSigner(int inx)
    {
        if(!PKNet.bypassed)
        {
            if(signers == null)
                return null;
        }
        return signers[inx];
    }

    /**
     * Returns the array of XMLSigners.
     * 
     * @return The signer array
     */
    public XMLSigner[] getSigners()
    {
        return signers;
    }
    
    static public boolean enabled;
}
