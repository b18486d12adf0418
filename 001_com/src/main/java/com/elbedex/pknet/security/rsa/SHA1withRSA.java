package com.elbedex.pknet.security.rsa;

import it.selrarex.SelrarexException;

import java.security.InvalidKeyException;
import java.security.InvalidParameterException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SignatureException;
import java.security.SignatureSpi;

/**
 * <p>RSA signature with SHA-1; the time-stamp settings read its flow value.</p>
 * The data is hashed here and the PKCS#1 DigestInfo is signed on the token by an RSAPrivKey.
 * Verification is left to the other providers.
 */
public class SHA1withRSA extends SignatureSpi {

	/** Flow value read by the time-stamp settings: 0 keeps their normal path. */
	public static int f;

	/** DER prefix of the DigestInfo for SHA-1 (RFC 8017, 9.2). */
	private static final byte[] PREFIX = { 0x30, 0x21, 0x30, 0x09, 0x06, 0x05, 0x2b, 0x0e, 0x03, 0x02, 0x1a, 0x05, 0x00, 0x04, 0x14 };

	private final MessageDigest md;
	private final byte[] prefix;
	private RSAPrivKey key;

	public SHA1withRSA() throws NoSuchAlgorithmException {
		this("SHA-1", PREFIX);
	}

	protected SHA1withRSA(String digest, byte[] digestInfoPrefix) throws NoSuchAlgorithmException {
		md = MessageDigest.getInstance(digest);
		prefix = digestInfoPrefix;
	}

	protected void engineInitSign(PrivateKey privateKey) throws InvalidKeyException {
		if (!(privateKey instanceof RSAPrivKey))
			throw new InvalidKeyException("Not a token key");
		key = (RSAPrivKey) privateKey;
		md.reset();
	}

	protected void engineInitVerify(PublicKey publicKey) throws InvalidKeyException {
		throw new InvalidKeyException("Verification is not done on the token");
	}

	protected void engineUpdate(byte b) {
		md.update(b);
	}

	protected void engineUpdate(byte[] b, int off, int len) {
		md.update(b, off, len);
	}

	protected byte[] engineSign() throws SignatureException {
		if (key == null)
			throw new SignatureException("Not initialized for signing");
		byte[] hash = md.digest();
		byte[] digestInfo = new byte[prefix.length + hash.length];
		System.arraycopy(prefix, 0, digestInfo, 0, prefix.length);
		System.arraycopy(hash, 0, digestInfo, prefix.length, hash.length);
		try {
			return key.sign(digestInfo);
		} catch (SelrarexException e) {
			throw new SignatureException("Token signature error: " + e.getMessage(), e);
		}
	}

	protected boolean engineVerify(byte[] sigBytes) throws SignatureException {
		throw new SignatureException("Not initialized for verification");
	}

	protected void engineSetParameter(String param, Object value) {
		throw new InvalidParameterException(param);
	}

	protected Object engineGetParameter(String param) {
		throw new InvalidParameterException(param);
	}
}
