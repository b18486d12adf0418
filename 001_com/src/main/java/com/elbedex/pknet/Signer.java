package com.elbedex.pknet;

import iaik.cms.CMSException;
import iaik.cms.SignerInfo;
import iaik.x509.X509Certificate;

import java.math.BigInteger;
import java.security.NoSuchAlgorithmException;
import java.security.Principal;
import java.security.cert.CertificateEncodingException;
import java.util.Date;

/**
 * The <code>Signer</code> class is where all the class attributes of validated
 * <code>Signer</code> instances are actually hold.
 * 
 * @see PKNet
 */
public class Signer implements Comparable {

	/** All certificate key usages. */
	public static final int KEY_USAGE_ALL = -1;

	/** No info about the signer's certificate key usage is available. */
	public static final int KEY_USAGE_NONE = 0x00000000;

	/** Signer's certificate key usage is of type digital signature. */
	public static final int KEY_USAGE_DIGITAL_SIGNATURE = 0x00000001;

	/** Signer's certificate key usage is of type non-repudiation. */
	public static final int KEY_USAGE_NON_REPUDIATION = 0x00000002;

	/** Signer's certificate key usage is of type key encipherment. */
	public static final int KEY_USAGE_KEY_ENCIPHERMENT = 0x00000004;

	/** Signer's certificate key usage is of type data encipherment. */
	public static final int KEY_USAGE_DATA_ENCIPHERMENT = 0x00000008;

	/** Signer's certificate key usage is of type key agreement. */
	public static final int KEY_USAGE_KEY_AGREEMENT = 0x00000010;

	/** Signer's certificate key usage is of type key certification signature. */
	public static final int KEY_USAGE_KEY_CERT_SIGN = 0x00000020;

	/** Signer's certificate key usage is of type CRL signature. */
	public static final int KEY_USAGE_CRL_SIGN = 0x00000040;

	/** Signer's certificate key usage is of type encipher only. */
	public static final int KEY_USAGE_ENCIPHER_ONLY = 0x00000080;

	/** Signer's certificate key usage is of type decipher only. */
	public static final int KEY_USAGE_DECIPHER_ONLY = 0x00000100;

	/** No info about the signer's certificate key type is available. */
	public static final int KEY_TYPE_UNKNOWN = 0;

	/** Signer's certificate key type is RSA. */
	public static final int KEY_TYPE_RSA = 1;

	/** Signer's certificate key type is DSA. */
	public static final int KEY_TYPE_DSA = 2;

	/** Signer's certificate is valid. */
	public static final int CERT_VALID = 0;

	/** Signer's certificate is expired. */
	public static final int CERT_EXPIRED = 1;

	/** Signer's certificate is not yet valid. */
	public static final int CERT_NOT_YET_VALID = 2;

	/** Signer's certificate is untrusted. */
	public static final int CERT_UNTRUSTED = 3;

	/** Signer's certificate is a self-signed one. */
	public static final int CERT_SELF_SIGNED = 4;

	/** Signer's certificate status cannot be evaluated. */
	public static final int CERT_UNKNOWN = 5;

	/** Signer's certificate is revoked. */
	public static final int CERT_REVOKED = 6;

	/** Signer's certificate is suspended. */
	public static final int CERT_SUSPENDED = 7;

	/** Signer's certificate is invalid. */
	public static final int CERT_INVALID = 8;

	/** Signer's certificate signature hash algorithm is invalid. */
	public static final int CERT_SIGN_HASH_ALG_INVALID = 9;

	// Status descriptions, indexed by CERT_* code
	private static final String statusDescriptions[];

	protected Chain chain; // the signing chain
	protected int signatureFormat;
	protected Signer[] signers; // the nested signers

	protected int invalidSignCount; // number of invalid signatures after this
									// signer

	protected TimeStamp timeStamp;

	protected CertificateID certificateID;
	protected Date signingTime;
	protected String issuerDN;
	protected String subjectDN;
	protected String certificateSN;
	protected Date startDate;
	protected Date endDate;
	protected String commonName;
	protected String surname;
	protected String givenName;
	protected int keyUsage = KEY_USAGE_NONE;
	protected int keyType = KEY_TYPE_UNKNOWN;
	protected byte[] md5Fingerprint;
	protected byte[] shaFingerprint;
	protected int certificateStatus = CERT_UNKNOWN;
	protected String certificateStatusInfo = null;

	protected Date crlUpdateTime = null;
	protected Date crlNextUpdateTime = null;
	protected String crlURL = null;
	protected byte[] certificateValue;
	protected String[] policies = null;
	protected String reason = null;
	protected String location = null;
	protected String contact = null;

	protected int revision;
	protected int certLevel;

	protected String dateOfBirth = null;
	protected String qcCompliance = null;
	protected int qcLimitValue = -1;
	protected String qcLimitValueCurrency = null;
	protected int qcRetentionPeriod = 0;
	protected String qcSSCD = null;
	protected int digestAlgorithm = 0;
	protected byte[] signedDigest = null;
	protected byte[] signatureValue = null;
	protected int signatureAlgorithm = 0;
	public static int counter = 0;

	public Signer() {
	}

	// Constructs a <code>Signer</code> instance from an X509Certificate.
	Signer(int format, Chain sChain, X509Certificate cert, int status,
			String infoMessage, String crlUrl, Date crlUpdate,
			Date crlNextUpdate, TimeStamp timeStamp, Date signingTime,
			String commonName, String surname, String givenName,
			byte[] encodedCert, Signer[] signers, int invalidSignCount,
			String dob, String qcCompliance, int qcLimitValue,
			String qcLimitValueCurrency, int qcRetentionPeriod, String qcSSCD,
			String[] policies, SignerInfo signerInfo) throws PKNetException {

		super();

		// convert parameters into instance attributes

		try {
			signatureFormat = format;
			chain = sChain;
			this.timeStamp = timeStamp;
			this.signingTime = signingTime;
			this.commonName = commonName;
			this.surname = surname;
			this.givenName = givenName;

			Principal principal;
			BigInteger serialNumber;

			principal = cert.getIssuerDN();
			if (principal != null)
				issuerDN = principal.toString();
			else
				issuerDN = null;

			principal = cert.getSubjectDN();
			if (principal != null)
				subjectDN = principal.toString();
			else
				subjectDN = null;

			serialNumber = cert.getSerialNumber();
			if (serialNumber != null)
				certificateSN = serialNumber.toString(10);
			else
				certificateSN = null;

			startDate = cert.getNotBefore();
			endDate = cert.getNotAfter();
			certificateID = new CertificateID(issuerDN, certificateSN);

			keyUsage = KEY_USAGE_NONE;
			boolean[] myKeyUsage = cert.getKeyUsage();
			if (myKeyUsage != null) {
				for (int i = 0; i < myKeyUsage.length; i++) {
					int mask = 1 << i;
					if (myKeyUsage[i])
						keyUsage |= mask;
				}
			}

			if (cert.getPublicKey().getAlgorithm()
					.compareToIgnoreCase(strings[1]) == 0)
				keyType = KEY_TYPE_RSA;
			else if (cert.getPublicKey().getAlgorithm()
					.compareToIgnoreCase(strings[5]) == 0)
				keyType = KEY_TYPE_DSA;

			md5Fingerprint = cert.getFingerprint(strings[4]);
			shaFingerprint = cert.getFingerprint(strings[6]);
			certificateStatus = status;

			certificateStatusInfo = infoMessage;
			this.crlUpdateTime = crlUpdate;
			this.crlNextUpdateTime = crlNextUpdate;
			this.crlURL = crlUrl;
			certificateValue = cert.getEncoded();

			this.signers = signers;
			this.invalidSignCount = invalidSignCount;

			dateOfBirth = dob;
			this.qcCompliance = qcCompliance;
			this.qcLimitValue = qcLimitValue;
			this.qcLimitValueCurrency = qcLimitValueCurrency;
			this.qcRetentionPeriod = qcRetentionPeriod;
			this.qcSSCD = qcSSCD;
			this.policies = policies;

			revision = 0;
			certLevel = 0;

			if (signerInfo != null) {

				digestAlgorithm = com.elbedex.pknet.util.Utils
						.getDigestAlgorithm(signerInfo.getDigestAlgorithm()
								.getName());
				signatureAlgorithm = com.elbedex.pknet.util.Utils
						.getSignatureAlgorithm(signerInfo
								.getSignatureAlgorithm());

				try {
					signedDigest = signerInfo.getSignedDigest();
				} catch (CMSException e1) {
					try {
						signedDigest = signerInfo.getDigest();
					} catch (CMSException e2) {
						signedDigest = null;
					}
				}
				signatureValue = signerInfo.getSignatureValue();
			}

		} catch (CertificateEncodingException e) {
			throw new PKNetException(260,
					strings[3] + cert.getSubjectDN().toString() + strings[7]
							+ e.getMessage());
		} catch (NoSuchAlgorithmException e) {
			throw new PKNetException(263, strings[2]
							+ e.getMessage());
		}

		return;
	} // Signer()

	/**
	 * Returns PKNet signature format.
	 */
	public int getSignatureFormat() {
		return (signatureFormat);
	}

	/**
	 * Sets PKNet signature format.
	 */
	protected void setSignatureFormat(int sigOpt) {
		signatureFormat = sigOpt;
		return;
	}

	/**
	 * Returns signer's <code>Chain</code> instance.
	 */
	protected Chain getChain() {
		return (chain);
	}

	/**
	 * A timestamp object which contains informations about the timestamp
	 * certificate and the signature time.
	 * 
	 * @return A timestamp object which contains informations about the
	 *         timestamp certificate and the signature time.
	 */
	public TimeStamp getTimeStamp() {
		return (timeStamp);
	}

	/**
	 * Sets the signing time.
	 */
	public void setSigningTime(Date signingTime) {
		this.signingTime = signingTime;
		return;
	}

	/**
	 * Returns the time of signature.
	 * 
	 * @return the time of signature.
	 */
	public Date getSigningTime() {
		return (signingTime);
	}

	/**
	 * Signer's common name.
	 */
	protected String getCommonName() {
		return (commonName);
	}

	/**
	 * Signer's surname.
	 */
	protected String getSurname() {
		return (surname);
	}

	/**
	 * Signer's given name, or a default value if unavailable.
	 */
	protected String getGivenName() {
		return ((givenName != null && givenName.length() != 0) ? givenName
				: strings[0]);
	}

	/**
	 * Returns signer's certificate ID (issuer DN and serial number). This is to
	 * be handled as opaque data.
	 */
	public CertificateID getCertificateID() {
		return (certificateID);
	}

	/**
	 * Signer's certificate issuer's DN, or null if unavailable.
	 */
	public String getIssuerDN() {
		return (issuerDN);
	}

	/**
	 * Signer's certificate DN, or null if unavailable.
	 */
	public String getSubjectDN() {
		return (subjectDN);
	}

	/**
	 * Parses and returns signer's Italian fiscal code from the subject DN.
	 * Null if not found.
	 */
	public String getFiscalCode() {
		boolean letterFound = true;
		boolean digitFound = true;

		DNParser dn_fields = new DNParser(getSubjectDN());
		String temp, ssn = null;

		temp = dn_fields.get(strings[10]);
		int pos1 = temp.indexOf("");
		int pos2 = temp.indexOf("", pos1 + 1);
		int pos3 = temp.indexOf("", pos2 + 1);
		if (pos1 > 0 & pos2 > 0 & pos3 > 0 & (pos3 - pos2 - 1) == 16)
			return temp.substring(pos2 + 1, pos3);
		temp = dn_fields.get(strings[9]);
		if (temp.length() == 12 + 7)
			temp = temp.substring(3, 12 + 7);
		if (temp.length() == 16) {
			String transcode[] = { "", "", "", "", "", "", "", "",
					"", "", "", "", "", "", "",
					"", "", "", "", "", "", "",
					"", "", "", "" };
			String castcode[] = { "", "", "", "", "", "", "", "",
					"", "" };
			String temp1[] = new String[16];
			for (int pos4 = 0; pos4 < 16; pos4++) {
				temp1[pos4] = temp.substring(pos4, pos4 + 1);
				// positions holding letters
				if (letterFound && digitFound
						&& (pos4 == 0 || pos4 == 1 || pos4 == 2 || pos4 == 3
								|| pos4 == 4 || pos4 == 5 || pos4 == 8
								|| pos4 == 11 || pos4 == 15)) {
					for (int pos5 = 0; pos5 < 26; pos5++) {
						if (temp1[pos4]
								.compareToIgnoreCase(transcode[pos5]) == 0) {
							letterFound = true;
							break;
						}
						letterFound = false;
					}
				}
				// positions holding digits
				if (digitFound && letterFound
						&& (pos4 == 6 || pos4 == 7 || pos4 == 9
								|| pos4 == 10 || pos4 == 12
								|| pos4 == 13 || pos4 == 14)) {
					for (int pos5 = 0; pos5 < 10; pos5++) {
						if (temp1[pos4]
								.compareToIgnoreCase(castcode[pos5]) == 0) {
							digitFound = true;
							break;
						}
						digitFound = false;
					}
				}
			}
			if (digitFound && letterFound)
				ssn = temp;
		}
		return (ssn);
	}

	/**
	 * Returns signer's company.
	 */
	public String getOrg() {
		String dn = getSubjectDN();
		DNParser dn_fields = new DNParser(dn);
		String o = dn_fields.get("");
		return o;
	}

	/**
	 * Returns signer's certificate SN, or null if unavailable.
	 */
	public String getCertificateSN() {
		return (certificateSN);
	}

	/**
	 * Returns signer's certificate validity period start date.
	 */
	public Date getStartDate() {
		return (startDate);
	}

	/**
	 * Returns signer's certificate validity period end date.
	 */
	public Date getEndDate() {
		return (endDate);
	}

	/**
	 * Returns signer's certificate key usage bits, which can be tested with a
	 * bitwise AND against the KEY_USAGE_* constants.
	 */
	public int getKeyUsage() {
		return (keyUsage);
	}

	/**
	 * Returns signer's certificate key type.
	 */
	public int getKeyType() {
		return (keyType);
	}

	/**
	 * Returns signer's certificate MD5 fingerprint.
	 */
	public byte[] getMd5Fingerprint() {
		return (md5Fingerprint);
	}

	/**
	 * Returns signer's certificate SHA fingerprint.
	 */
	public byte[] getShaFingerprint() {
		return (shaFingerprint);
	}

	/**
	 * Returns signer's certificate DER binary value (may be stored in a file and
	 * reconverted into an X509Certificate).
	 */
	public byte[] getCertificateValue() {
		return (certificateValue);
	}

	/**
	 * Returns signer's certificate status code.
	 */
	public int getCertificateStatus() {
		return (certificateStatus);
	}

	/**
	 * Sets signer's certificate status code.
	 */
	protected void setCertificateStatus(int code) {
		certificateStatus = code;
		return;
	}

	/**
	 * Returns signer's certificate status information.
	 */
	public String getCertificateStatusInfo() {
		return (certificateStatusInfo);
	}

	/**
	 * Sets signer's certificate status info.
	 */
	protected void setCertificateStatusInfo(String s) {
		certificateStatusInfo = s;
		return;
	}

	/**
	 * Retrieves a description message for the given status code.
	 */
	public static String getStatusDesc(int code) {
		if (code < 0 || code >= statusDescriptions.length)
			return new String(strings[8]);
		return statusDescriptions[code];
	}

	/**
	 * Returns number of signers after this one having an invalid signature.
	 */
	public int getInvalidSignCount() {
		return (invalidSignCount);
	}

	/**
	 * Returns the number of nested signers validated by this signer.
	 */
	public int getSignerCount() {
		return (signers == null ? 0 : signers.length);
	}

	/**
	 * Returns the nested <em>Signer</em> at <em>idx</em>, or null if there
	 * are no nested signers.
	 */
	public Signer getSigner(int idx) {
		return (signers == null ? null : signers[idx]);
	}

	/** Returns an array of nested <code>Signer</code> objects. */
	public Signer[] getSigners() {
		return (signers);
	}

	/**
	 * Returns Signer certificate CRL's Update Time.
	 */
	public Date getCRLUpdateTime() {
		return (crlUpdateTime);
	}

	/**
	 * Returns Signer certificate CRL's Next Update Time.
	 */
	public Date getCRLNextUpdateTime() {
		return (crlNextUpdateTime);
	}

	/**
	 * Returns the CRL URL.
	 */
	public String getCRLURL() {
		return (crlURL);
	}

	/**
	 * Misspelled alias of {@link #getDateOfBirth()}.
	 */
	public String getDateOfBird() {
		return (dateOfBirth);
	}

	/**
	 * Signer's date of birth, or null if unavailable.
	 */
	public String getDateOfBirth() {
		return (dateOfBirth);
	}

	/**
	 * Signer's QC compliance, or null if unavailable.
	 */
	public String getQcCompliance() {
		return (qcCompliance);
	}

	/**
	 * Signer's QC limit value, or -1 if unavailable.
	 */
	public int getQcLimitValue() {
		return (qcLimitValue);
	}

	/**
	 * Signer's QC limit value currency, or null if unavailable.
	 */
	public String getQcLimitValueCurency() {
		return (qcLimitValueCurrency);
	}

	/**
	 * Signer's QC retention period, or 0 if unavailable.
	 */
	public int getQcRetentionPeriod() {
		return (qcRetentionPeriod);
	}

	/**
	 * Signer's QC SSCD, or null if unavailable.
	 */
	public String getQcSSCD() {
		return (qcSSCD);
	}

	/**
	 * Certificate policy OIDs.
	 */
	public String[] getPolicies() {
		return (policies);
	}

	/**
	 * Signature reason, or null if unavailable.
	 */
	public String getReason() {
		return (reason);
	}

	/**
	 * Sets signature reason.
	 */
	protected void setReason(String esigReason) {
		reason = esigReason;
		return;
	}

	/**
	 * Signature location, or null if unavailable.
	 */
	public String getLocation() {
		return (location);
	}

	/**
	 * Sets signature location.
	 */
	protected void setLocation(String esigLocation) {
		location = esigLocation;
		return;
	}

	/**
	 * Signer contact, or null if unavailable.
	 */
	public String getContact() {
		return (contact);
	}

	/**
	 * Sets signer contact.
	 */
	protected void setContact(String esigContact) {
		contact = esigContact;
		return;
	}

	/**
	 * Revision number.
	 */
	public int getRevision() {
		return revision;
	}

	/**
	 * Sets revision number.
	 */
	public void setRevision(int revision) {
		this.revision = revision;
	}

	/**
	 * Certification level.
	 */
	public int getCertLevel() {
		return certLevel;
	}

	/**
	 * Sets certification level.
	 */
	public void setCertLevel(int certLevel) {
		this.certLevel = certLevel;
	}

	/**
	 * Sets the TimeStamp object which contains informations about the timestamp
	 * certificate and the signature time.
	 */
	protected void setTimeStamp(TimeStamp tstamp) {
		timeStamp = tstamp;
	}

	// Signers with a certification level come first, then by ascending revision
	public int compareTo(Object o) {
		if (this.certLevel != 0 && ((Signer) o).certLevel == 0)
			return -1;
		if (((Signer) o).certLevel != 0 && this.certLevel == 0)
			return 1;
		if (this.revision < ((Signer) o).revision)
			return -1;
		return this.revision > ((Signer) o).revision ? 1 : 0;
	}

	public int getDigestAlgorithm() {
		return (digestAlgorithm);
	}

	public byte[] getSignedDigest() {
		return (signedDigest);
	}

	public byte[] getSignatureValue() {
		return (signatureValue);
	}

	public int getSignatureAlgorithm() {
		return (signatureAlgorithm);
	}

	/** prints certificate info */
	public String toString() {
		String out = "";

		out += strings[16]
				+ signatureFormat + "\n";
		out += "\n";

		out += strings[13] + issuerDN + "\n";
		out += strings[11] + subjectDN + "\n";
		out += strings[19] + certificateSN + "\n";
		out += strings[14] + certificateStatus + strings[22]
				+ getStatusDesc(certificateStatus) + "\n";
		out += strings[18]
				+ certificateStatusInfo + "\n";
		out += strings[20] + invalidSignCount
				+ "\n";

		if (signers != null && signers.length > 0) {

			out += "\n";
			out += strings[23]
					+ signers.length + "\n";
			out += "\n";

			for (int i = 0; i < signers.length; i++) {
				out += strings[12] + i
						+ strings[17];
				out += signers[i].toString();
			}
		}
		out += strings[21] + digestAlgorithm
				+ "\n";
		out += strings[15] + signatureAlgorithm
				+ "\n";
		out += "\n";

		return (out);
	}

	private static final String[] strings = {
			decodeString(xorChars("")), decodeString(xorChars("")),
			decodeString(xorChars("")), decodeString(xorChars("")),
			decodeString(xorChars("")), decodeString(xorChars("")),
			decodeString(xorChars("")), decodeString(xorChars("")),
			decodeString(xorChars("")), decodeString(xorChars("")),
			decodeString(xorChars("")), decodeString(xorChars("")),
			decodeString(xorChars("")), decodeString(xorChars("")),
			decodeString(xorChars("")), decodeString(xorChars("")),
			decodeString(xorChars("")), decodeString(xorChars("")),
			decodeString(xorChars("")), decodeString(xorChars("")),
			decodeString(xorChars("")), decodeString(xorChars("")),
			decodeString(xorChars("")), decodeString(xorChars("")) };

	static {
		statusDescriptions = new String[] {
				decodeString(xorChars("")),
				decodeString(xorChars("")),
				decodeString(xorChars("")),
				decodeString(xorChars("")),
				decodeString(xorChars("")),
				strings[8],
				decodeString(xorChars("")),
				decodeString(xorChars("")),
				decodeString(xorChars("")),
				decodeString(xorChars("")),
				decodeString(xorChars("")) };
	}

	// Single-character strings get their only character xor-ed first
	private static char[] xorChars(String x) {
		char[] chars = x.toCharArray();
		if (chars.length == 1)
			chars[0] ^= 'N';
		return (chars);
	}

	// Xors every character with a five-byte rotating key
	private static String decodeString(char chars[]) {
		for (int i = 0; i < chars.length; i++) {
			int key;
			switch (i % 5) {
			case 0:
				key = 0x13;
				break;

			case 1:
				key = 0x12;
				break;

			case 2:
				key = 0x1f;
				break;

			case 3:
				key = 0x35;
				break;

			default:
				key = 0x4e;
				break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}

		String tstr = new String(chars);
		return tstr.intern();
	}

}
