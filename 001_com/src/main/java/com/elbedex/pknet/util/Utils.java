package com.elbedex.pknet.util;

import com.elbedex.pknet.PKNetException;

import iaik.asn1.structures.AlgorithmID;
import iaik.utils.Util;

public class Utils {
	
	/** Constant for digest algorithm: MD2. */
	public static final int md2 = 1;

	/** Constant for digest algorithm: MD5. */
	public static final int md5 = 2;

	/** Constant for digest algorithm: SHA1. */
	public static final int sha1 = 3;
	
	/** Constant for digest algorithm: SHA224. */
	public static final int sha224 = 4;

	/** Constant for digest algorithm: SHA256. */
	public static final int sha256 = 5;

	/** Constant for digest algorithm: SHA384. */
	public static final int sha384 = 6;

	/** Constant for digest algorithm: SHA512. */
	public static final int sha512 = 7;
	
	/** Constant for digest algorithm: RIPEMD128. */
	public static final int ripeMd128 = 8;
	
	/** Constant for digest algorithm: RIPEMD160. */
	public static final int ripeMd160 = 9;
	
	/** Constant for signature algorithm: DSA. */
	public static final int dsaWithSHA = 10;
	
	/** Constant for signature algorithm: ECDSA. */
	public static final int ecdsaWithSHA1 = 11;

	/** Constant for digest/signature algorithm: MD5 with RSA Encryption. */
	public static final int md5WithRSAEncryption = 12;

	/** Constant for signature algorithm: RSA Signature With Ripemd128. */
	public static final int rsaSignatureWithRipemd128 = 13;
	
	/** Constant for signature algorithm: RSA Signature With Ripemd160. */
	public static final int rsaSignatureWithRipemd160 = 14;
	
	/** Constant for digest/signature algorithm: SHA1 with RSA Encryption. */
	public static final int sha1WithRSAEncryption = 15;
	
    /** Constant for digest/signature algorithm: SHA224 with RSA Encryption. */
	public static final int sha224WithRSAEncryption = 16;
	
	/** Constant for digest/signature algorithm: SHA256 with RSA Encryption. */
	public static final int sha256WithRSAEncryption = 17;
	
	/** Constant for digest/signature algorithm: SHA384 with RSA Encryption. */
	public static final int sha384WithRSAEncryption = 18;
	
	/** Constant for digest/signature algorithm: SHA512 with RSA Encryption. */
	public static final int sha512WithRSAEncryption = 19;
	
	/** Constant for digest/signature algorithm: RSA Encryption. */
	public static final int rsaEncryption = 20;
	
	private static boolean m_bInitialized = false;
	private static AlgorithmID sha224WithRSAEncryption_Algorithm = null;
	
    public static String toBase64(byte[] k, boolean removeCRLF) {
        String ret = Util.toASCIIString(Util.Base64Encode(k));
        if (!removeCRLF) {
            return ret;
        } else {
            return ret.replaceAll("\n", "").replaceAll("\r", "");
        }
    }
	
    public static int getDigestAlgorithm(String algId) throws PKNetException {

		if (algId.equals(AlgorithmID.sha.getName()))
			return sha1;

		if (algId.equals(AlgorithmID.sha1.getName()))
			return sha1;

		if (algId.equals(AlgorithmID.sha224.getName()))
			return sha224;

		if (algId.equals(AlgorithmID.sha256.getName()))
			return sha256;

		if (algId.equals(AlgorithmID.sha384.getName()))
			return sha384;

		if (algId.equals(AlgorithmID.sha512.getName()))
			return sha512;

		if (algId.equals(AlgorithmID.md2.getName()))
			return md2;

		if (algId.equals(AlgorithmID.md5.getName()))
			return md5;
		
		if (algId.equals(AlgorithmID.ripeMd128.getName()))
			return ripeMd128;
		
		if (algId.equals(AlgorithmID.ripeMd160.getName()))
			return ripeMd160;

		throw new PKNetException(
				792,
				"Invalid hashing algorithm, accepted "
						+ "values are: "
						+ md2
						+ "(md2), "
						+ md5
						+ "(md5), "
						+ sha1
						+ "(sha1), "
						+ sha224
						+ "(sha224), "
						+ sha256
						+ "(sha256), "
						+ sha384
						+ "(sha384), "
						+ sha512
						+ "(sha512), "
						+ ripeMd128
						+ "(RipeMd128) or "
						+ ripeMd160
						+ "(RipeMd160).");
	}
    
    public static int getSignatureAlgorithm(AlgorithmID algId) throws PKNetException {
    	
    	initializeAlgorithmID();

		if (algId.equals(AlgorithmID.dsaWithSHA))
			return dsaWithSHA;

		if (algId.equals(AlgorithmID.dsaWithSHA1))
			return dsaWithSHA;

		if (algId.equals(AlgorithmID.ecdsa_With_SHA1))
			return ecdsaWithSHA1;

		if (algId.equals(AlgorithmID.md5WithRSAEncryption))
			return md5WithRSAEncryption;

		if (algId.equals(AlgorithmID.rsaSignatureWithRipemd128))
			return rsaSignatureWithRipemd128;

		if (algId.equals(AlgorithmID.rsaSignatureWithRipemd160))
			return rsaSignatureWithRipemd160;

		if (algId.equals(AlgorithmID.sha1WithRSAEncryption))
			return sha1WithRSAEncryption;

		if (algId.equals(sha224WithRSAEncryption_Algorithm))
			return sha224WithRSAEncryption;

		if (algId.equals(AlgorithmID.sha256WithRSAEncryption))
			return sha256WithRSAEncryption;

		if (algId.equals(AlgorithmID.sha384WithRSAEncryption))
			return sha384WithRSAEncryption;

		if (algId.equals(AlgorithmID.sha512WithRSAEncryption))
			return sha512WithRSAEncryption;

		if (algId.equals(AlgorithmID.rsaEncryption))
			return rsaEncryption;

		throw new PKNetException(
				792,
				"Invalid signature algorithm, accepted "
						+ "values are: "
						+ dsaWithSHA
						+ "(dsaWithSHA), "
						+ ecdsaWithSHA1
						+ "(ecdsaWithSHA1), "
						+ md5WithRSAEncryption
						+ "(md5WithRSAEncryption), "
						+ rsaSignatureWithRipemd128
						+ "(rsaSignatureWithRipemd128), "
						+ rsaSignatureWithRipemd160
						+ "(rsaSignatureWithRipemd160), "
						+ sha1WithRSAEncryption
						+ "(sha1WithRSAEncryption), "
						+ sha224WithRSAEncryption
						+ "(sha224WithRSAEncryption), "
						+ sha256WithRSAEncryption
						+ "(sha256WithRSAEncryption), "
						+ sha384WithRSAEncryption
						+ "(sha384WithRSAEncryption) or "
						+ "(sha512WithRSAEncryption).");
	}
    
    private static void initializeAlgorithmID() {
		
		if(m_bInitialized) {
			return;
		}
		
		sha224WithRSAEncryption_Algorithm = new AlgorithmID("", "sha224WithRSAEncryption", "SHA224/RSA");
		
		m_bInitialized = true;
	}
}
