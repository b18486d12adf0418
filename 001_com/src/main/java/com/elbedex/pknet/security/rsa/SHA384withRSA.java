package com.elbedex.pknet.security.rsa;

/**
 * <p>RSA signature with SHA-384; the time-stamp server reads and toggles its flow flag.</p>
 */
public class SHA384withRSA {

	/** Flow flag of the time-stamp server: false keeps its normal path. */
	public static boolean flowFlag;
}
