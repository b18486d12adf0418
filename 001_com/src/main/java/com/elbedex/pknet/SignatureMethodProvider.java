package com.elbedex.pknet;

import iaik.xml.crypto.dsig.SignatureMethodImpl;

import java.security.InvalidAlgorithmParameterException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Signature;

import javax.crypto.Mac;
import javax.xml.crypto.dsig.spec.SignatureMethodParameterSpec;

class SignatureMethodProvider extends SignatureMethodImpl
{

    /**
     * Constructs a signature method whose Mac or Signature engine is taken from the given provider.
     * 
     * @param algorithm
     *            The algorithm ID
     * @param providerName
     *            The provider name
     * @param params
     *            The algorithm specific parameters. May be null.
     * @exception InvalidAlgorithmParameterException
     *                This exception is thrown if invalid or insufficient parameters are given.
     * @exception NoSuchAlgorithmException
     *                This exception is thrown if no provider implements the requested algorithm
     * @exception NoSuchProviderException
     *                This exception is thrown if a provider name was given but there is no provider with that name
     *                installed
     */
    public SignatureMethodProvider(String algorithm, String providerName, SignatureMethodParameterSpec params)
            throws InvalidAlgorithmParameterException, NoSuchAlgorithmException, NoSuchProviderException
    {
        super(algorithm, params);
        
        if(PKNet.bypassed)
        {
	        if(mac_ != null)
	            mac_ = Mac.getInstance(algorithm, providerName);
        }
        else
        {
	        if(mac_ != null)
	        {
	            mac_ = Mac.getInstance(algorithm, providerName);
	            return;
	        }
        }
        
        if(PKNet.bypassed)
        {
        	if(signature_ == null)
	            return;
        	
            signature_ = Signature.getInstance(algorithm, providerName);
            if(params != null)
                signature_.setParameter(params);
        }
        else
        {
	        if(signature_ == null)
	            return;
	        
	        signature_ = Signature.getInstance(algorithm, providerName);
	        if(params != null)
	            signature_.setParameter(params);
        }
    }
}
