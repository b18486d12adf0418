package com.elbedex.pknet.security.rsa;

import java.math.BigInteger;
import java.security.interfaces.RSAPrivateKey;

/**
 * RSA private key of a remote signing service: it carries the signer PIN and the authorization
 * policy of the remote credential; the key itself stays on the service.
 */
public class RemoteRSAPrivKey implements RSAPrivateKey {

	private static final long serialVersionUID = 1L;

	private transient String signerPIN;
	/** Credential.noPolicy, pinPolicy or otpPolicy. */
	private int policyAuthType;

	public String getSignerPIN() {
		return signerPIN;
	}

	public void setSignerPIN(String signerPIN) {
		this.signerPIN = signerPIN;
	}

	public int getPolicyAuthType() {
		return policyAuthType;
	}

	public BigInteger getModulus() {
		return null;
	}

	/** The exponent never leaves the token: null. */
	public BigInteger getPrivateExponent() {
		return null;
	}

	public String getAlgorithm() {
		return "RSA";
	}

	public String getFormat() {
		return null;
	}

	public byte[] getEncoded() {
		return null;
	}
}
