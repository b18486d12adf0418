/*
 * Produces XAdES time-stamp tokens by hashing the octet stream that the XAdES library hands in and
 * sending only that hash to a TimeStamping service, together with a Credential and a policy
 * string. timeStamp first reads the stream through a DigestInputStream using the configured digest
 * algorithm. It then calls generateTimeStampFromHash and wraps the TSA token it gets back in an
 * XadesTimeStampToken. The four fields are set once in the constructor and read on each call, so
 * one instance can stamp repeatedly with the same settings. Digest, I/O, token and PKNet failures
 * are rethrown as TimeStampException, with text that starts with an entry of messages followed by
 * the cause's message.
 */
package com.elbedex.pknet;

import iaik.asn1.structures.AlgorithmID;
import iaik.xml.crypto.xades.impl.TSPTimeStampProcessor;
import iaik.xml.crypto.xades.timestamp.TimeStampException;
import iaik.xml.crypto.xades.timestamp.TimeStampToken;
import iaik.xml.crypto.xades.timestamp.TimeStampTokenException;

import java.io.IOException;
import java.io.InputStream;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.xml.crypto.OctetStreamData;

class CredentialTimeStampProcessor extends TSPTimeStampProcessor
{
    protected TimeStamping timeStamping;
    protected AlgorithmID digestAlgorithm;
    protected Credential credential;
    protected String policy;

    public CredentialTimeStampProcessor(TimeStamping timeStamping, AlgorithmID digestId, Credential credential, String policy)
    {
        this.timeStamping = timeStamping;
        digestAlgorithm = digestId;
        this.credential = credential;
        this.policy = policy;
    }
    
    public TimeStampToken timeStamp(OctetStreamData data) throws TimeStampException
    {
	    byte digest[] = null;

        try
        {
            // The JCA digest is looked up by the AlgorithmID's name, so that name must be one
            // MessageDigest recognises; otherwise the NoSuchAlgorithmException below turns into a
            // TimeStampException.
            MessageDigest messageDigest = MessageDigest.getInstance(digestAlgorithm.getName());
            // The 4096-byte buffer's contents are thrown away; only the digest updates that
            // DigestInputStream makes as a side effect of each read matter.
            byte[] buf  = new byte[1024 * 4];
            InputStream inputStream = data.getOctetStream();
            
            DigestInputStream digestStream = new DigestInputStream(inputStream, messageDigest);
	        // The stream is read until read returns -1, so the hash covers every byte of the data;
	        // stopping early would time-stamp a hash of only part of the content.
	        if(PKNet.bypassed)
	        {
	            while(digestStream.read(buf) >= 0);
	            
	            // digest() finishes the hash and resets the MessageDigest, which is local to this
	            // call, so nothing carries over between calls.
	            digest = messageDigest.digest();
	        }
	        else
	        {
	            while(digestStream.read(buf) >= 0);
	            
	            digest = messageDigest.digest();
	        }
        }
        catch(NoSuchAlgorithmException e) 
        {
            // Algorithm lookup failures and read failures both use messages[2] as their prefix.
            throw new TimeStampException((new StringBuffer(messages[2])).append(
                                          e.getMessage()).toString());
        } 
        catch(IOException e) 
        {
            throw new TimeStampException((new StringBuffer(messages[2])).append(
                                          e.getMessage()).toString());
        }

        XadesTimeStampToken token;
        try
        {
            // The hash is sent with the same digestAlgorithm that produced it, so the algorithm
            // and the hash bytes stay consistent; credential and policy are passed through
            // unchanged.
            iaik.tsa.asn1.TimeStampToken timeStamp = timeStamping.generateTimeStampFromHash(digestAlgorithm, digest, credential, policy);
            // Converts the TSA-level token into the token type that this XAdES processor must
            // return.
            token = new XadesTimeStampToken(timeStamp);
            
        }
		catch(TimeStampTokenException e)
		{
            // Token construction errors use messages[0], and errors from the time-stamping service
            // use messages[1] just below.
            throw new TimeStampException((new StringBuffer(messages[0])).append(
                                          e.getMessage()).toString());
        }
		catch(PKNetException e)
		{
            throw new TimeStampException((new StringBuffer(messages[1])).append(
            		e.getMessage()).toString());
        }
        return token;
    }

    // Decodes an encoded message string with a repeating five-value XOR key
    private static String decode(String encoded)
    {
        // Each char is XORed with a key chosen by its position modulo 5, so positions 0, 5, 10
        // share one key, positions 1, 6, 11 the next, and so on; applying the same XOR again
        // restores the input.
        char[] chars = encoded.toCharArray();
        for(int i = 0; i < chars.length; i++)
        {
            int key;
            switch(i % 5)
            {
                case 0:
                    key = 125;
                    break;
                case 1:
                    key = 96;
                    break;
                case 2:
                    key = 121;
                    break;
                case 3:
                    key = 105;
                    break;
                default:
                    key = 111;
                    break;
            }
            chars[i] = (char)(chars[i] ^ key);
        }
        return new String(chars).intern();
    }
    
    /**
     * Built once when the class loads and indexed 0 to 2 by timeStamp's error paths.
     */
    private static final String messages[] = {
    	decode(""), 
		decode(""),
		decode("")
	};
}
