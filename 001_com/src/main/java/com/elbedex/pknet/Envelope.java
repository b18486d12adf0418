/*
 * Builds and checks CMS SignedData envelopes with the IAIK CMS library. sign streams the content
 * through a SignedDataStream whose single SHA-256 signer info is handed, with the credential, to
 * an encode listener. verify parses a whole envelope, checks each signer and counter-signer, and
 * turns them into Signer descriptions through chainOf and describe. The options table, filled by
 * setOption, sets the format, the encoding and the verification level. The transaction flag and
 * the used field decide when a remote key's PIN is dropped. XMLEnvelope reuses chainOf and
 * describe, and TimeStamping reuses signingCertificate.
 */
package com.elbedex.pknet;

import com.elbedex.pknet.security.rsa.RemoteRSAPrivKey;

import iaik.asn1.ObjectID;
import iaik.asn1.structures.AlgorithmID;
import iaik.asn1.structures.Attribute;
import iaik.asn1.structures.Name;
import iaik.cms.CMSException;
import iaik.cms.CertificateIdentifier;
import iaik.cms.DigestInfo;
import iaik.cms.IssuerAndSerialNumber;
import iaik.cms.SecurityProvider;
import iaik.cms.SignedData;
import iaik.cms.SignedDataStream;
import iaik.cms.SignerInfo;
import iaik.cms.attributes.CounterSignature;
import iaik.cms.attributes.SigningTime;
import iaik.smime.ess.ESSCertID;
import iaik.smime.ess.ESSIssuerSerial;
import iaik.smime.ess.SigningCertificate;
import iaik.x509.X509Certificate;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;

/**
 * PKCS#7 / CAdES envelopes: signs data into a SignedData (.p7m), verifies it
 * and adds counter-signatures.
 * <p>
 * Options: <code>EnvelopeFormat</code> 1 (default) CAdES-BES, with the ESS
 * signing certificate, 0 plain PKCS#7; <code>EnvelopeEncoding</code> 1
 * (default) DER, 2 Base64; <code>SignatureVerification</code> 0 signatures
 * not checked, 1 (default) signatures checked, 2 and 3 also the certificates.
 */
public class Envelope {

	/**
	 * Error codes carried by the PKNetException thrown here; XMLEnvelope and TimeStamping throw
	 * them too.
	 */
	static final int SIGN_ERROR = 275;
	static final int VERIFY_ERROR = 277;
	static final int NOT_INITIALIZED = 273;

	/**
	 * The PKCS#7 "data" content type, declared for every content this class signs.
	 */
	private static final ObjectID data = new ObjectID("1.2.840.113549.1.7.1", "data");

	/**
	 * Fixed at construction: true makes sign write an envelope without the content (EXPLICIT), and
	 * verify then reads that content from a file.
	 */
	private final boolean detached;
	private final Hashtable options = new Hashtable();
	/**
	 * While true, sign keeps the last credential's PIN instead of resetting it after each call.
	 */
	private boolean transaction;
	/**
	 * The credential of the latest sign call, whose PIN releasePin resets; it is null once
	 * released.
	 */
	private Credential used;

	public Envelope() {
		this(false);
	}

	/** @param detached whether the signed data are kept out of the envelope */
	public Envelope(boolean detached) {
		this.detached = detached;
	}

	public void setOption(String name, String value) {
		options.put(name, value);
	}

	/**
	 * An unset option makes parseInt(null) throw, so both a missing option and a non-number give
	 * def; for example "2" gives 2 and "DER" gives def.
	 */
	private int option(String name, int def) {
		try {
			return Integer.parseInt((String) options.get(name));
		} catch (Exception e) {
			return def;
		}
	}

	/** Starts a batch of signatures: the credential's PIN is kept until {@link #endTransaction()}. */
	public void startTransaction() {
		transaction = true;
	}

	public void endTransaction() {
		// The flag is cleared before releasing, so later sign calls release the PIN on their own
		// again.
		transaction = false;
		releasePin();
	}

	private void releasePin() {
		// Only a credential whose key is a RemoteRSAPrivKey has its PIN reset; any other
		// credential is just forgotten.
		if (used != null && used.getPrivateKey() instanceof RemoteRSAPrivKey)
			used.resetPin(true);
		used = null;
	}

	/**
	 * Signs the data read from <code>in</code> with the credential and writes the
	 * envelope to <code>out</code>.
	 */
	public void sign(InputStream in, Credential credential, String keyAlias, OutputStream out) throws PKNetException {
		checkInitialized();
		if (credential == null || credential.getCertificate() == null)
			throw new PKNetException(SIGN_ERROR, "no credential to sign with");
		X509Certificate cert = credential.getCertificate();
		// IMPLICIT embeds the content read from in; EXPLICIT leaves it out of the envelope.
		SignedDataStream sds = new SignedDataStream(in, data, detached ? SignedDataStream.EXPLICIT : SignedDataStream.IMPLICIT);
		ByteArrayOutputStream der = new ByteArrayOutputStream();
		try {
			// The signer info gets a null private key, so nothing is signed here; the listener set
			// on the stream below is given the credential, the key alias and this envelope.
			SignerInfo signerInfo = new SignerInfo(new IssuerAndSerialNumber(cert), AlgorithmID.sha256, (PrivateKey) null);
			// Signing time is always a signed attribute; the ESS signing certificate is added only
			// for EnvelopeFormat 1, which is also the value when the option is unset.
			signerInfo.addSignedAttribute(new Attribute(new SigningTime()));
			if (option("EnvelopeFormat", 1) == 1)
				signerInfo.addSignedAttribute(new Attribute(signingCertificate(cert)));
			sds.addSignerInfo(signerInfo);
			X509Certificate[] chain = credential.getCertificateChain();
			// The envelope carries the chain, or the signer certificate alone when there is no
			// chain, because verify looks signer certificates up only inside the envelope.
			sds.setCertificates(chain != null && chain.length > 0 ? chain : new X509Certificate[] { cert });
			SigningEncodeListener listener = new SigningEncodeListener(SigningEncodeListener.sign, true, credential, keyAlias, null, this);
			listener.setSignerCert(cert);
			sds.setSDSEncodeListener(listener);
			// The envelope is encoded into memory first, so out receives nothing if encoding
			// fails.
			sds.writeTo(der);
			// EnvelopeEncoding 2 writes MIME Base64 with lines of 76 characters; any other value,
			// or none, writes the DER bytes.
			out.write(option("EnvelopeEncoding", 1) == 2 ? Base64.getMimeEncoder().encode(der.toByteArray()) : der.toByteArray());
		} catch (PKNetException e) {
			// A PKNetException raised while encoding keeps its own code; any other failure becomes
			// SIGN_ERROR.
			throw e;
		} catch (Exception e) {
			throw new PKNetException(SIGN_ERROR, e.getMessage());
		} finally {
			// Runs on success and failure alike: the credential is recorded, and outside a
			// transaction its PIN is reset at once.
			used = credential;
			if (!transaction)
				releasePin();
		}
	}

	/** The ESS signing certificate attribute (CAdES-BES) naming the certificate. */
	static SigningCertificate signingCertificate(X509Certificate cert) throws Exception {
		ESSCertID id = new ESSCertID();
		// The ESSCertID holds a hash of the DER certificate plus its issuer and serial, which
		// binds the signature to this certificate.
		id.calculateCertHash(cert.getEncoded());
		id.setIssuerSerial(new ESSIssuerSerial(new IssuerAndSerialNumber(cert)));
		return new SigningCertificate(new ESSCertID[] { id });
	}

	/**
	 * Signs the signed attributes of a signer info not signed yet with the given
	 * key, or else the credential's one.
	 */
	void signWithCertificate(SignedDataStream sds, SignerInfo signerInfo, PrivateKey signingKey, X509Certificate cert,
			Credential credential, String keyAlias, DigestInfo digestInfo, int signerIndex) throws PKNetException {
		// A signer info that already has a signature value is left unchanged, so repeated calls
		// sign it once.
		if (signerInfo.getSignatureValue() != null)
			return;
		try {
			// The JCA name joins the digest algorithm's name with "withRSA", so the key must be an
			// RSA key.
			Signature signature = Signature.getInstance(signerInfo.getDigestAlgorithm().getName() + "withRSA");
			signature.initSign(signingKey != null ? signingKey : credential.getPrivateKey());
			// The signature covers the DER SET OF signed attributes, the same bytes that
			// checkSignature verifies.
			signature.update(encodedSignedAttributes(signerInfo));
			signerInfo.setSignatureValue(signature.sign());
		} catch (Exception e) {
			throw new PKNetException(SIGN_ERROR, "cannot sign with " + cert.getSubjectDN() + ": " + e.getMessage());
		}
	}

	private static byte[] encodedSignedAttributes(SignerInfo signerInfo) throws Exception {
		return iaik.asn1.DerCoder.encode(iaik.asn1.ASN.createSetOf(signerInfo.getSignedAttributes(), true));
	}

	/**
	 * Signs the signer infos of the credential's certificate not signed yet, only
	 * if the certificate is among the given ones (when given).
	 */
	void signWithCertificateIds(SignedDataStream sds, CertificateID[] certificateIds, Credential credential,
			String keyAlias, int signerIndex) throws PKNetException {
		X509Certificate cert = credential.getCertificate();
		SignerInfo[] signerInfos = sds.getSignerInfos();
		for (int i = 0; i < signerInfos.length; i++) {
			// A negative signerIndex selects every signer info. Only signer infos that identify
			// the credential's certificate are signed, and when certificateIds is given the
			// certificate must also match one of them.
			if ((signerIndex < 0 || signerIndex == i) && signerInfos[i].getSignerIdentifier().identifiesCert(cert)
					&& (certificateIds == null || matches(certificateIds, cert)))
				signWithCertificate(sds, signerInfos[i], null, cert, credential, keyAlias, null, i);
		}
	}

	private static boolean matches(CertificateID[] ids, X509Certificate cert) {
		for (int i = 0; i < ids.length; i++) {
			// Compares the issuer DN string and the decimal serial, so serial 0x1F must be listed
			// as "31". The first matching entry is marked found and the search stops.
			if (ids[i] != null && cert.getIssuerDN().toString().equals(ids[i].GetIssuerDN())
					&& cert.getSerialNumber().toString(10).equals(ids[i].GetSerialNum())) {
				ids[i].setFound(true);
				return true;
			}
		}
		return false;
	}

	/**
	 * Counter-signs with the credential (or the given key) the signers whose
	 * certificates are among the given ones, or all signers.
	 */
	void addCounterSignature(SignedDataStream sds, Credential credential, String keyAlias, CertificateID[] certificateIds,
			Date timestamp, PrivateKey signingKey) throws PKNetException {
		checkInitialized();
		X509Certificate cert = credential.getCertificate();
		SignerInfo[] signerInfos = sds.getSignerInfos();
		try {
			for (int i = 0; i < signerInfos.length; i++) {
				// When no certificateIds are given, a signer whose certificate is missing from the
				// envelope is still counter-signed; when they are given, such a signer is skipped.
				X509Certificate signerCert = find(sds.getCertificates(), signerInfos[i].getSignerIdentifier());
				if (certificateIds != null && (signerCert == null || !matches(certificateIds, signerCert)))
					continue;
				CounterSignature counterSignature = new CounterSignature(new IssuerAndSerialNumber(cert), AlgorithmID.sha256,
						signingKey != null ? signingKey : credential.getPrivateKey());
				counterSignature.addSignedAttribute(new Attribute(new SigningTime(timestamp != null ? timestamp : new Date())));
				// The counter-signature is computed over this signer info and then stored as one
				// of its unsigned attributes.
				counterSignature.counterSign(signerInfos[i]);
				signerInfos[i].addUnSignedAttribute(new Attribute(counterSignature));
			}
			// The counter-signer's certificate is appended when it is absent, because verify looks
			// counter-signer certificates up only in the envelope and fails without them.
			if (find(sds.getCertificates(), new IssuerAndSerialNumber(cert)) == null) {
				List certs = new ArrayList();
				for (int i = 0; sds.getCertificates() != null && i < sds.getCertificates().length; i++)
					certs.add(sds.getCertificates()[i]);
				certs.add(cert);
				sds.setCertificates((X509Certificate[]) certs.toArray(new X509Certificate[0]));
			}
		} catch (Exception e) {
			throw new PKNetException(SIGN_ERROR, "cannot counter-sign: " + e.getMessage());
		}
	}

	/**
	 * Returns the first certificate that the identifier matches, or null when none matches or the
	 * array is null.
	 */
	private static X509Certificate find(X509Certificate[] certs, CertificateIdentifier id) {
		for (int i = 0; certs != null && i < certs.length; i++) {
			if (id.identifiesCert(certs[i]))
				return certs[i];
		}
		return null;
	}

	/**
	 * Envelopes work once PKNet.init has verified its signed configuration (it
	 * marks PKNet initialized while it verifies that configuration).
	 */
	static void checkInitialized() throws PKNetException {
		// Throws NOT_INITIALIZED unless PKNet reports itself initialized or its bypassed flag is
		// set; the public sign and verify methods here and in XMLEnvelope call it first.
		if (!PKNet.isInitialized() && !PKNet.bypassed)
			throw new PKNetException(NOT_INITIALIZED, "PKNet not initialized");
	}

	/**
	 * Verifies an envelope, writing the signed data to <code>out</code>. A
	 * detached envelope takes its data from the file <code>filename</code>.
	 *
	 * @throws PKNetException if a signature or counter-signature is not valid
	 */
	public VerifyInfo verify(String filename, InputStream in, OutputStream out) throws PKNetException {
		checkInitialized();
		try {
			// The whole envelope is read into memory; the MIME decoder used for EnvelopeEncoding 2
			// skips line breaks.
			byte[] der = in.readAllBytes();
			if (option("EnvelopeEncoding", 1) == 2)
				der = Base64.getMimeDecoder().decode(der);
			SignedData sd = new SignedData(new ByteArrayInputStream(der));
			// Embedded content is used when present; otherwise the envelope counts as detached and
			// its content is read from filename.
			byte[] content = sd.getContent() != null ? sd.getContent() : Files.readAllBytes(Paths.get(filename));
			// Level 0 skips the signature and counter-signature checks but still builds the
			// descriptions; chainOf computes certificate status only from level 2.
			int level = option("SignatureVerification", 1);
			SignerInfo[] signerInfos = sd.getSignerInfos();
			Signer[] signers = new Signer[signerInfos.length];
			for (int i = 0; i < signerInfos.length; i++) {
				X509Certificate cert = signerCertificate(sd, signerInfos[i]);
				// An invalid signature aborts the whole verification with VERIFY_ERROR instead of
				// being recorded on the signer.
				if (level > 0 && !checkSignature(signerInfos[i], cert, content))
					throw new PKNetException(VERIFY_ERROR, "invalid signature of " + cert.getSubjectDN());
				Attribute[] counter = signerInfos[i].getUnsignedAttributes(ObjectID.countersignature);
				Signer[] nested = new Signer[counter == null ? 0 : counter.length];
				for (int j = 0; j < nested.length; j++) {
					CounterSignature cs = (CounterSignature) counter[j].getAttributeValue();
					// The counter-signer's certificate must be in the envelope even at level 0.
					X509Certificate csCert = find(sd.getCertificates(), cs.getSignerIdentifier());
					if (csCert == null)
						throw new PKNetException(VERIFY_ERROR, "counter-signer certificate missing");
					// Each counter-signature is checked against the signer info it counter-signs.
					if (level > 0 && !cs.verify(csCert.getPublicKey(), signerInfos[i]))
						throw new PKNetException(VERIFY_ERROR, "invalid counter-signature of " + csCert.getSubjectDN());
					nested[j] = newSigner(sd, csCert, cs.getSignedAttributeValue(ObjectID.signingTime), null, level);
				}
				signers[i] = newSigner(sd, cert, signerInfos[i].getSignedAttributeValue(ObjectID.signingTime), nested, level);
			}
			// The content is written only after every signer has passed, so out stays empty when
			// verification fails.
			out.write(content);
			return new VerifyInfo(content, signers, level > 0 ? 0 : signers.length);
		} catch (PKNetException e) {
			throw e;
		} catch (Exception e) {
			throw new PKNetException(VERIFY_ERROR, "cannot verify the envelope: " + e.getMessage());
		}
	}

	private static X509Certificate signerCertificate(SignedData sd, SignerInfo signerInfo) throws PKNetException {
		X509Certificate cert = find(sd.getCertificates(), signerInfo.getSignerIdentifier());
		if (cert == null)
			throw new PKNetException(VERIFY_ERROR, "signer certificate missing: " + signerInfo.getSignerIdentifier());
		return cert;
	}

	/** Checks the content digest in the signed attributes and the signature over them. */
	private static boolean checkSignature(SignerInfo signerInfo, X509Certificate cert, byte[] content) throws Exception {
		SecurityProvider provider = SecurityProvider.getSecurityProvider();
		byte[] hash = provider.getHash(signerInfo.getDigestAlgorithm(), content);
		// Without signed attributes, the signature is checked directly over the content hash. With
		// them, the hash must equal the signed message digest and the signature must cover the
		// DER-encoded attributes.
		if (signerInfo.getSignedAttributes() == null)
			return provider.verifySignatureFromHash(signerInfo.getSignatureAlgorithm(), signerInfo.getDigestAlgorithm(),
					cert.getPublicKey(), hash, signerInfo.getSignatureValue());
		return java.util.Arrays.equals(hash, signerInfo.getSignedDigest())
				&& provider.verifySignatureFromSignedAttributes(signerInfo.getSignatureAlgorithm(),
						signerInfo.getDigestAlgorithm(), cert.getPublicKey(), encodedSignedAttributes(signerInfo),
						signerInfo.getSignatureValue());
	}

	/** The signer's chain: its certificate and its issuer's, from the given certificates or from {@link Certificates}; its status from level 2 on. */
	static Chain chainOf(X509Certificate[] certs, X509Certificate cert, int level) {
		X509Certificate issuer = null;
		// The whole set is scanned, so when several certificates carry the issuer's name the last
		// one wins; the certificate itself is excluded, so it is never its own issuer.
		for (int i = 0; certs != null && i < certs.length; i++) {
			if (certs[i].getSubjectDN().equals(cert.getIssuerDN()) && !certs[i].equals(cert))
				issuer = certs[i];
		}
		// An issuer found in the envelope is cached in Certificates for later envelopes that lack
		// it. Otherwise, the issuer of a certificate that is not self-issued is looked up in that
		// cache and in the trust store.
		if (issuer != null)
			Certificates.addIssuer(issuer);
		else if (!cert.getSubjectDN().equals(cert.getIssuerDN()))
			issuer = Certificates.findIssuer(cert);
		int status = Signer.CERT_UNKNOWN;
		if (level >= 2) {
			try {
				// Validity is checked first, so an expired certificate is reported CERT_EXPIRED
				// even if its signature would verify; below level 2 the status stays CERT_UNKNOWN.
				cert.checkValidity();
				// A self-issued certificate must verify with its own key, and one whose issuer was
				// not found is CERT_UNTRUSTED.
				if (cert.getSubjectDN().equals(cert.getIssuerDN()))
					status = verifies(cert, cert) ? Signer.CERT_SELF_SIGNED : Signer.CERT_INVALID;
				else if (issuer == null)
					status = Signer.CERT_UNTRUSTED;
				else
					status = verifies(cert, issuer) ? Signer.CERT_VALID : Signer.CERT_INVALID;
			} catch (CertificateExpiredException e) {
				status = Signer.CERT_EXPIRED;
			} catch (CertificateNotYetValidException e) {
				status = Signer.CERT_NOT_YET_VALID;
			}
		}
		// The chain holds only the certificate when no issuer was found, and the certificate and
		// its issuer otherwise.
		return issuer == null ? new Chain(new X509Certificate[] { cert }, status, cert.getSubjectDN().toString())
				: new Chain(cert, issuer, status, cert.getSubjectDN().toString());
	}

	private static boolean verifies(X509Certificate cert, X509Certificate issuer) {
		try {
			// Any failure, whatever its kind, counts as not verified.
			cert.verify(issuer.getPublicKey());
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * The signer's description. Built field by field: the full Signer constructor
	 * needs fingerprint digest names that are masked in Signer.
	 */
	private Signer newSigner(SignedData sd, X509Certificate cert, Object signingTime, Signer[] nested, int level)
			throws Exception {
		Signer signer = new Signer();
		signer.signatureFormat = option("EnvelopeFormat", 1);
		describe(signer, cert, chainOf(sd.getCertificates(), cert, level));
		// The signing time attribute may be absent, which leaves the signer's time null.
		signer.signingTime = signingTime == null ? null : ((SigningTime) signingTime).get();
		signer.signers = nested;
		return signer;
	}

	/** Fills in what a signer's description takes from its certificate and chain. */
	static void describe(Signer signer, X509Certificate cert, Chain chain) throws Exception {
		signer.chain = chain;
		signer.certificateStatus = chain.getCertStatus();
		signer.issuerDN = cert.getIssuerDN().toString();
		signer.subjectDN = cert.getSubjectDN().toString();
		signer.certificateSN = cert.getSerialNumber().toString(10);
		// The id pairs the issuer DN with the decimal serial, the same form that matches compares.
		signer.certificateID = new CertificateID(signer.issuerDN, signer.certificateSN);
		signer.startDate = cert.getNotBefore();
		signer.endDate = cert.getNotAfter();
		signer.certificateValue = cert.getEncoded();
		// The subject DN is cast to the IAIK Name type to read single RDN values.
		Name name = (Name) cert.getSubjectDN();
		signer.commonName = name.getRDN(ObjectID.commonName);
		signer.surname = name.getRDN(ObjectID.surName);
		signer.givenName = name.getRDN(ObjectID.givenName);
	}
}
