/*
 * Maps the digest codes of Utils to IAIK digest AlgorithmIDs through two parallel arrays.
 */
package com.elbedex.pknet.timestampeddata;

import com.elbedex.pknet.util.Utils;

import iaik.asn1.structures.AlgorithmID;

import java.security.NoSuchAlgorithmException;

/**
 * TimeStampedData (RFC 5544) support.
 */
public class TimeStampedData {

	/**
	 * Index i of codes pairs with index i of algorithms, so entries must be added or removed at
	 * the same position in both.
	 */
	private static final int[] codes = { Utils.md2, Utils.md5, Utils.sha1, Utils.sha224, Utils.sha256, Utils.sha384,
			Utils.sha512, Utils.ripeMd128, Utils.ripeMd160 };
	private static final AlgorithmID[] algorithms = { AlgorithmID.md2, AlgorithmID.md5, AlgorithmID.sha1,
			AlgorithmID.sha224, AlgorithmID.sha256, AlgorithmID.sha384, AlgorithmID.sha512, AlgorithmID.ripeMd128,
			AlgorithmID.ripeMd160 };

	/** Returns the digest algorithm for a digest code of {@link Utils}. */
	static AlgorithmID getDigestAlgorithmID(int algorithm) throws NoSuchAlgorithmException {
		// Linear search; with duplicate codes the first match wins.
		for (int i = 0; i < codes.length; i++) {
			if (codes[i] == algorithm)
				return algorithms[i];
		}
		// An unknown code fails, with the code itself as the message.
		throw new NoSuchAlgorithmException(String.valueOf(algorithm));
	}
}
