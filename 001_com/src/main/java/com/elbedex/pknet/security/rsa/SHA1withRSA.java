package com.elbedex.pknet.security.rsa;

/**
 * <p>RSA signature with SHA-1; the time-stamp settings read its flow value.</p>
 */
public class SHA1withRSA {

	/** Flow value read by the time-stamp settings: 0 keeps their normal path. */
	public static int f;
}
