package com.elbedex.pknet.security.rsa;

import java.security.NoSuchAlgorithmException;

/**
 * <p>RSA signature with SHA-256, the digest the envelopes sign with.</p>
 * Signed on the token as SHA1withRSA does, with a SHA-256 DigestInfo.
 */
public class SHA256withRSA extends SHA1withRSA {

	public SHA256withRSA() throws NoSuchAlgorithmException {
		super("SHA-256", new byte[] { 0x30, 0x31, 0x30, 0x0d, 0x06, 0x09, 0x60, (byte) 0x86, 0x48, 0x01, 0x65, 0x03, 0x04, 0x02, 0x01, 0x05, 0x00, 0x04, 0x20 });
	}
}
