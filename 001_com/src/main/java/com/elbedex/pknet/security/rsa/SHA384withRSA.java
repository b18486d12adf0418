package com.elbedex.pknet.security.rsa;

import java.security.NoSuchAlgorithmException;

/**
 * <p>RSA signature with SHA-384; the time-stamp server reads and toggles its flow flag.</p>
 * Signed on the token as SHA1withRSA does, with a SHA-384 DigestInfo.
 */
public class SHA384withRSA extends SHA1withRSA {

	/** Flow flag of the time-stamp server: false keeps its normal path. */
	public static boolean flowFlag;

	public SHA384withRSA() throws NoSuchAlgorithmException {
		super("SHA-384", new byte[] { 0x30, 0x41, 0x30, 0x0d, 0x06, 0x09, 0x60, (byte) 0x86, 0x48, 0x01, 0x65, 0x03, 0x04, 0x02, 0x02, 0x05, 0x00, 0x04, 0x30 });
	}
}
