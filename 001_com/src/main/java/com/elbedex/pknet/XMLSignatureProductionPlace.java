package com.elbedex.pknet;

/**
 * The SignatureProductionPlace property of a XAdES signature: where the
 * signer claims to have signed.
 * 
 * @see XMLSigner#getSignatureProductionPlace()
 */
public class XMLSignatureProductionPlace {
}
