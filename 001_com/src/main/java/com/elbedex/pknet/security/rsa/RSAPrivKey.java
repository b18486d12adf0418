package com.elbedex.pknet.security.rsa;

import it.selrarex.Attribute;
import it.selrarex.Mechanism;
import it.selrarex.SelrarexException;
import it.selrarex.Session;

import java.math.BigInteger;
import java.security.interfaces.RSAPrivateKey;

/**
 * RSA private key held on the token: only its handle is known here, and signing is done by the
 * token in the session the key was found in.
 */
public class RSAPrivKey implements RSAPrivateKey {

	private static final long serialVersionUID = 1L;
	/** CKM_RSA_PKCS: PKCS#1 v1.5 padding of data already hashed and wrapped by the caller. */
	private static final int CKM_RSA_PKCS = 1;
	/** CKA_MODULUS */
	private static final int CKA_MODULUS = 288;
	/** CKU_CONTEXT_SPECIFIC: the per-operation login of keys with CKA_ALWAYS_AUTHENTICATE. */
	private static final byte CKU_CONTEXT_SPECIFIC = 2;

	private transient Session session;
	private long handle;
	private byte[] id;
	private int keySize;
	private boolean alwaysAuth;
	private transient String pin;
	private BigInteger modulus;

	/**
	 * @param session the token session
	 * @param handle the key object handle
	 * @param id the key CKA_ID
	 * @param keySize the key size in bits
	 * @param alwaysAuth true if every signature needs the key PIN (CKA_ALWAYS_AUTHENTICATE)
	 */
	public RSAPrivKey(Session session, long handle, byte[] id, int keySize, boolean alwaysAuth) {
		this.session = session;
		this.handle = handle;
		this.id = id;
		this.keySize = keySize;
		this.alwaysAuth = alwaysAuth;
	}

	/** Sets the PIN given at each signature when the key asks for it. */
	public void setPin(String pin) throws SelrarexException {
		this.pin = pin;
	}

	public boolean isAlwaysAuth() {
		return alwaysAuth;
	}

	/**
	 * Signs an encoded DigestInfo on the token (CKM_RSA_PKCS), logging in for the key first when
	 * it always asks for authentication and a PIN is set.
	 */
	public synchronized byte[] sign(byte[] digestInfo) throws SelrarexException {
		session.J_SignInit(new Mechanism(CKM_RSA_PKCS), handle);
		if (alwaysAuth && pin != null)
			session.J_Login(CKU_CONTEXT_SPECIFIC, pin);
		return session.J_Sign(digestInfo, 0, digestInfo.length);
	}

	/** Read from the token on first use; null if the token does not give it. */
	public synchronized BigInteger getModulus() {
		if (modulus == null) {
			Attribute a = session.J_GetAttributeValue(handle, CKA_MODULUS);
			if (a != null && a.getByteValue() != null)
				modulus = new BigInteger(1, a.getByteValue());
		}
		return modulus;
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
