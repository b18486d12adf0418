/*
 * Lets an Envelope create signatures and counter-signatures for a Credential's key while IAIK
 * streams and encodes a CMS SignedData. Before the signature is computed, the superclass step runs
 * first. Then, depending on the action code, existing SignerInfos are rewrapped as PkNetSignerInfo
 * or a counter-signature is added. After computation, if enabled, each configured signer
 * certificate is matched to its SignerInfo and signed through the Envelope; without signer
 * certificates the certificate ID list is used instead. The setters only store values that these
 * callbacks read, so they must be called before encoding reaches them.
 */
package com.elbedex.pknet;

import iaik.asn1.CodingException;
import iaik.cms.CMSException;
import iaik.cms.DefaultSDSEncodeListener;
import iaik.cms.DigestInfo;
import iaik.cms.SignedDataStream;
import iaik.cms.SignerInfo;
import iaik.x509.X509Certificate;

import java.security.NoSuchAlgorithmException;
import java.util.Date;

class SigningEncodeListener
	extends DefaultSDSEncodeListener {
	/**
	 * Used only when signerCerts is null in afterComputeSignature, and also handed to
	 * addCounterSignature.
	 */
	private CertificateID[] certificateIds;
	/**
	 * When non-null, this takes precedence over certificateIds in afterComputeSignature.
	 */
	private X509Certificate[] signerCerts = null;
	/**
	 * Gates only afterComputeSignature; beforeComputeSignature acts whatever this holds.
	 */
	private boolean enabled;
	private int signerIndex;
	private Credential credential;
	private String keyAlias;
	private Date timestamp;
	private Envelope envelope;
	/**
	 * Compared only with addsign and countersign here; other codes add nothing beyond the
	 * superclass step.
	 */
	private int action;
	private static final String[] strings;

	public static final int addsign = 3;
	public static final int countersign = 4;
	public static final int sign = 1;
	public static final int signdigest = 2;
	public static final int addtimestamp = 5;

	// Decodes the string table, one character per pass with a five-byte XOR key.
	static {
		// Four slots filled in order: 0 and 1 frame the missing-signer message, 2 prefixes coding
		// errors, 3 prefixes algorithm errors.
		String[] decoded = new String[4];
		char[] data = "".toCharArray();
		int cursor = 0;
		int length = data.length;
		// State 1 means check for the end before decoding; a one-character input starts at 0 and
		// is decoded at once.
		int state = (length != 1) ? 1 : 0;
		char[] block = data;
		int index = cursor;

		decoding:
		while (true) {
			if (state == 0) {
				index = cursor;

				while (true) {
					char value = block[index];
					char key;

					// The key cycles with the position, e.g. cursor 7 gives 7 % 5 = 2 and key 12.
					switch (cursor % 5) {
						case 0:
							key = 116;
							break;
						case 1:
							key = 90;
							break;
						case 2:
							key = 12;
							break;
						case 3:
							key = 63;
							break;
						default:
							key = 114;
					}

					block[index] = (char) (value ^ key);
					++cursor;

					// Returning to state 1 makes the outer loop re-check for the end before the
					// next character is decoded.
					if (length != 0) {
						state = 1;
						break;
					}

					index = length;
					block = data;
				}
			}

			if (length <= cursor) {
				// Once cursor reaches length, all characters are decoded; the next string then
				// restarts from cursor 0.
				decoded[0] = new String(data).intern();
				data = "".toCharArray();
				cursor = 0;
				length = data.length;
				state = (length != 1) ? 1 : 0;
				block = data;

				while (true) {
					if (state == 0) {
						index = cursor;

						while (true) {
							char value = block[index];
							char key;

							switch (cursor % 5) {
								case 0:
									key = 116;
									break;
								case 1:
									key = 90;
									break;
								case 2:
									key = 12;
									break;
								case 3:
									key = 63;
									break;
								default:
									key = 114;
							}

							block[index] = (char) (value ^ key);
							++cursor;

							if (length != 0) {
								state = 1;
								break;
							}

							index = length;
							block = data;
						}
					}

					if (length <= cursor) {
						decoded[1] = new String(data).intern();
						data = "".toCharArray();
						cursor = 0;
						length = data.length;
						state = (length != 1) ? 1 : 0;
						block = data;

						while (true) {
							if (state == 0) {
								index = cursor;

								while (true) {
									char value = block[index];
									char key;

									switch (cursor % 5) {
										case 0:
											key = 116;
											break;
										case 1:
											key = 90;
											break;
										case 2:
											key = 12;
											break;
										case 3:
											key = 63;
											break;
										default:
											key = 114;
									}

									block[index] = (char) (value ^ key);
									++cursor;

									if (length != 0) {
										state = 1;
										break;
									}

									index = length;
									block = data;
								}
							}

							if (length <= cursor) {
								decoded[2] = new String(data).intern();
								data = "".toCharArray();
								cursor = 0;
								length = data.length;
								state = (length != 1) ? 1 : 0;
								block = data;

								while (true) {
									if (state == 0) {
										index = cursor;

										while (true) {
											char value = block[index];
											char key;

											switch (cursor % 5) {
												case 0:
													key = 116;
													break;
												case 1:
													key = 90;
													break;
												case 2:
													key = 12;
													break;
												case 3:
													key = 63;
													break;
												default:
													key = 114;
											}

											block[index] = (char) (value ^ key);
											++cursor;

											if (length != 0) {
												state = 1;
												break;
											}

											index = length;
											block = data;
										}
									}

									if (length <= cursor) {
										decoded[3] = new String(data).intern();
										// The static field is assigned only after all four slots
										// are filled, and the labeled break ends the whole decode.
										strings = decoded;
										break decoding;
									}

									state = 0;
								}
							}

							state = 0;
						}
					}

					state = 0;
				}
			}

			// Forces the next pass to decode one more character.
			state = 0;
		}
	}

	/**
	 * signerIndex starts at -1, is not changed elsewhere in this class, and is passed as is to
	 * signWithCertificate and signWithCertificateIds.
	 */
	public SigningEncodeListener(final int action, final boolean enabled, final Credential credential, final String keyAlias, final Date timestamp, final Envelope envelope) {
		super();
		this.enabled = enabled;
		this.signerIndex = -1;
		this.credential = credential;
		this.keyAlias = keyAlias;
		this.timestamp = timestamp;
		this.envelope = envelope;
		this.action = action;
	}

	public void setCertificatesID(final CertificateID[] certificateIds) {
		this.certificateIds = certificateIds;
	}

	/**
	 * A null certificate clears the list, so signing falls back to certificate IDs.
	 */
	public void setSignerCert(final X509Certificate certificate) {
		if (certificate != null) {
			this.signerCerts = new X509Certificate[1];
			this.signerCerts[0] = certificate;
			return;
		}

		this.signerCerts = null;
	}

	/**
	 * The array is stored as given; null entries are allowed and skipped when signing.
	 */
	public void setSignerCerts(final X509Certificate[] certificates) {
		this.signerCerts = certificates;
	}

	/**
	 * Scans from last to first, so when several SignerInfos identify the certificate the highest
	 * index wins, e.g. matches at 0 and 2 return 2; gives -1 when there are no SignerInfos or no
	 * match.
	 */
	private static int findSignerIndex(final X509Certificate certificate, final SignedDataStream signedDataStream) {
		SignerInfo[] signerInfos;

		if ((signerInfos = signedDataStream.getSignerInfos()) != null) {
			int i = (signerInfos.length - 1);

			while (i >= 0) {
				if (signerInfos[i].getSignerIdentifier().identifiesCert(certificate)) {
					return i;
				}

				--i;
			}

			return -1;
		}

		return -1;
	}

	protected void afterComputeSignature(final SignedDataStream signedDataStream) throws CMSException {
		if (this.enabled) {
			try {
				if (this.signerCerts != null) {
					int i = 0;

					while (true) {
						if (i < this.signerCerts.length) {
							// Empty slots in the certificate list are skipped
							if (this.signerCerts[i] != null) {
								final int infoIndex = findSignerIndex(this.signerCerts[i], signedDataStream);

								// A signer certificate with no SignerInfo aborts encoding; the
								// message is strings[1], then the subject DN, then strings[0].
								if (infoIndex == -1) {
									throw new CMSException(new StringBuffer(strings[1]).append(this.signerCerts[i].getSubjectDN()).append(strings[0]).toString());
								}

								// Carries only the matched SignerInfo's digest algorithm, with no
								// digest value.
								final DigestInfo digestInfo = new DigestInfo(signedDataStream.getSignerInfos()[infoIndex].getDigestAlgorithm(), null);
								this.envelope.signWithCertificate(signedDataStream, signedDataStream.getSignerInfos()[infoIndex], null, this.signerCerts[i], this.credential, this.keyAlias, digestInfo, this.signerIndex);
							}

							++i;
						} else {
							// Leaving here means the certificate ID path runs only when
							// signerCerts is null; an array holding only nulls signs nothing.
							return;
						}
					}
				}

				this.envelope.signWithCertificateIds(signedDataStream, this.certificateIds, this.credential, this.keyAlias, this.signerIndex);
			} catch (final PKNetException pknetException) {
				// Only the message is carried into the CMSException.
				throw new CMSException(pknetException.getMessage());
			}

			return;
		}
	}

	protected void beforeComputeSignature(final SignedDataStream signedDataStream) throws CMSException {
		// The superclass step runs first for every action.
		super.beforeComputeSignature(signedDataStream);

		if (this.action == SigningEncodeListener.addsign) {
			final SignerInfo[] signerInfos = signedDataStream.getSignerInfos();
			int i = 0;

			try {
				boolean changes = false;

				while ((signerInfos != null) && (i < signerInfos.length)) {
					// Existing signer infos without a security provider are wrapped
					if ((!(signerInfos[i] instanceof PkNetSignerInfo))
					    && (signerInfos[i].getSecurityProvider() == null)) {
						signerInfos[i] = new PkNetSignerInfo(signerInfos[i]);
						changes = true;
					}

					++i;
				}

				// setSignerInfos is called only when at least one entry was replaced.
				if (changes) {
					signedDataStream.setSignerInfos(signerInfos);
				}
			} catch (final CodingException coding) {
				// Exceptions from wrapping or resetting the SignerInfos are rethrown with a fixed
				// prefix.
				throw new CMSException(new StringBuffer(strings[2]).append(coding.getMessage()).toString());
			} catch (final NoSuchAlgorithmException noSuchAlgorithm) {
				throw new CMSException(new StringBuffer(strings[3]).append(noSuchAlgorithm.getMessage()).toString());
			}
		}

		if (this.action == SigningEncodeListener.countersign) {
			try {
				this.envelope.addCounterSignature(signedDataStream, this.credential, this.keyAlias, this.certificateIds, this.timestamp, null);
			} catch (final PKNetException pknetException) {
				// Unlike afterComputeSignature, the failure keeps its error code and surfaces as
				// an unchecked exception.
				throw new PKNetRuntimeException(pknetException.getErrorCode(), pknetException.getMessage());
			}
		}
	}
}
