package com.elbedex.pknet.timestampeddata;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.elbedex.pknet.PKNetException;
import com.elbedex.pknet.util.Utils;

import iaik.asn1.DerCoder;
import iaik.asn1.structures.AlgorithmID;

import java.io.ByteArrayInputStream;
import java.security.MessageDigest;

import org.junit.Test;

public class HashingInputStreamTest {

	private static final byte[] DATA = "dati marcati".getBytes();

	// the digests cover the meta data when it is hash-protected, then the data read through
	@Test
	public void hashesReadDataAfterProtectedMetaDataAndRefusesOtherAlgorithms() throws Exception {
		MetaData meta = new MetaData(true, "atto.txt", "text/plain");
		HashingInputStream in = new HashingInputStream(new ByteArrayInputStream(DATA));
		in.initDigests(new int[] { Utils.sha1, Utils.sha256 }, meta);
		in.read(new byte[DATA.length]);

		MessageDigest expected = MessageDigest.getInstance("SHA-256");
		expected.update(DerCoder.encode(meta.toASN1Object()));
		assertArrayEquals(expected.digest(DATA), in.getHashValue(AlgorithmID.sha256));
		try {
			in.getHashValue(AlgorithmID.sha512);
			fail("a digest that was not computed was returned");
		} catch (PKNetException e) {
			assertEquals(276, e.getErrorCode());
		}
	}
}
