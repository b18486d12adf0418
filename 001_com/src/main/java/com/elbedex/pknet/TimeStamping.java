/*
 * Issues an RFC 3161 time stamp token itself. A TSTInfo for the given hash is wrapped in a
 * SignedData signed with the credential's key, which carries Envelope's ESS signing certificate
 * attribute and the signer's certificate.
 */
package com.elbedex.pknet;

import iaik.asn1.ObjectID;
import iaik.asn1.structures.AlgorithmID;
import iaik.asn1.structures.Attribute;
import iaik.cms.CMSException;
import iaik.cms.IssuerAndSerialNumber;
import iaik.cms.SignedData;
import iaik.cms.SignedDataStream;
import iaik.cms.SignerInfo;
import iaik.tsa.asn1.MessageImprint;
import iaik.tsa.asn1.TSTInfo;
import iaik.tsa.asn1.TimeStampToken;
import iaik.x509.X509Certificate;

import java.math.BigInteger;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

/**
 * Issues RFC 3161 time stamp tokens signed with a credential.
 */
class TimeStamping {

	private final SecureRandom random = new SecureRandom();

	/**
	 * Time stamps a hash: the token holds the message imprint, the current time
	 * and the policy, signed with the credential's key.
	 */
	TimeStampToken generateTimeStampFromHash(AlgorithmID digestAlgorithm, byte[] hash, Credential credential, String policy)
			throws PKNetException {
		X509Certificate cert = credential.getCertificate();
		SimpleDateFormat genTime = new SimpleDateFormat("yyyyMMddHHmmss'Z'");
		genTime.setTimeZone(TimeZone.getTimeZone("UTC"));
		// The serial is a random non-negative integer of up to 64 bits, and the generation time is
		// the current UTC time written as 14 digits followed by Z.
		TSTInfo info = new TSTInfo(new ObjectID(policy), new MessageImprint(digestAlgorithm, hash),
				new BigInteger(64, random), genTime.format(new Date()));
		SignedData token = new SignedData(info.getEncoded(), TSTInfo.id_ct_TSTInfo, SignedDataStream.IMPLICIT);
		try {
			SignerInfo signer = new SignerInfo(new IssuerAndSerialNumber(cert), AlgorithmID.sha256, credential.getPrivateKey());
			signer.addSignedAttribute(new Attribute(Envelope.signingCertificate(cert)));
			token.addSignerInfo(signer);
			token.setCertificates(new X509Certificate[] { cert });
			// Encoding the token inside the try makes key and signing failures surface as
			// SIGN_ERROR.
			token.getEncoded();
		} catch (Exception e) {
			throw new PKNetException(Envelope.SIGN_ERROR, e.getMessage());
		}
		return new TimeStampToken(token);
	}
}
