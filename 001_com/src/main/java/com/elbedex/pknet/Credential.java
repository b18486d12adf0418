package com.elbedex.pknet;

import com.elbedex.pknet.security.rsa.RSAPrivKey;
import com.elbedex.pknet.security.rsa.RemoteRSAPrivKey;

import iaik.asn1.ObjectID;
import iaik.asn1.structures.Name;
import iaik.x509.X509Certificate;

import java.security.Principal;
import java.security.interfaces.RSAPrivateKey;
import java.util.Date;

/** Classe che rappresenta un credenziale. */
public class Credential {
	/** Valore che indica un credenziale abilitato. */
	public static final int enablePolicy = 0;
	/** Valore che indica un credenziale disabilitato. */
	public static final int disablePolicy = 1;

	/**
	 * Valore restituito da <code>getPolicyAuthType</code> quando non e' necessaria
	 * una autorizzazione specifica.
	 */
	public static final int noPolicy = 0;
	/**
	 * Valore restituito da <code>getPolicyAuthType</code> quando e' necessario
	 * inserire un PIN.
	 */
	public static final int pinPolicy = 1;
	/**
	 * Valore restituito da <code>getPolicyAuthType</code> quando e' necessaria una
	 * autenticazione OTP.
	 */
	public static final int otpPolicy = 2;

	/** Autenticazione richiesta sempre. */
	public static final int authAlways = 0;
	/** Autenticazione richiesta al cambio di politica. */
	public static final int authForPolicyCanghe = 1;

	/** Rappresentazione binaria dei dati che compongono il credenziale. */
	protected byte[] rawData;
	/** Alias utente del credenziale. */
	protected String alias;
	/** Nome comune della persona fisica a cui e' assegnato il credenziale. */
	protected String commonName;
	/** Chiave privata del credenziale. */
	protected RSAPrivateKey privateKey;
	/** Certificato del credenziale. */
	protected X509Certificate certificate;
	/** Catena dei certificati del credenziale. */
	protected X509Certificate[] certificateChain;
	/** Stato corrente del credenziale (vedi <code>getEnabled</code>). */
	protected boolean enabled;
	/** Necessita' della richiesta di autenticazione di PIN. */
	protected boolean pinRequired;
	/** Lo stato del certificato e' stato verificato */
	protected boolean verifiedExpiration;
	/** Necessita' della richiesta di autenticazione secondo fattore. */
	protected boolean secondAuth;
	public static int counter;

	/** Chiavi di ricerca nel DN usate da <code>getFiscalCode</code>. */
	private static final String[] strings = { decode(""), decode("") };

	/** Decodifica una stringa cifrata con XOR a chiave ciclica. */
	private static String decode(String s) {
		char[] cs = s.toCharArray();
		for (int n = 0; n < cs.length; n++) {
			int key;
			switch (n % 5) {
			case 0:
				key = 104;
				break;
			case 1:
				key = 112;
				break;
			case 2:
				key = 123;
				break;
			case 3:
				key = 102;
				break;
			default:
				key = 97;
				break;
			}
			cs[n] = (char) (cs[n] ^ key);
		}
		return new String(cs).intern();
	}

	protected Credential(byte[] rawDataIn, byte[] label, RSAPrivateKey rpk,
			boolean enabledIn) {
		rawData = PKNet.bypassed ? null : rawDataIn.clone();
		alias = (!PKNet.bypassed && label != null) ? (new String(label)) : (new String(rawDataIn));
		privateKey = rpk;
		pinRequired = false;
		enabled = enabledIn;
		verifiedExpiration = false;
		secondAuth = true;
	}

	protected Credential(byte[] rawDataIn, String aliasIn,
			RSAPrivateKey rpk, boolean enabledIn) {
		rawData = rawDataIn.clone();
		alias = aliasIn;
		privateKey = rpk;
		pinRequired = false;
		enabled = enabledIn;
		verifiedExpiration = false;
		secondAuth = true;
	}

	protected Credential(byte[] rawDataIn, String aliasIn, RSAPrivateKey rpk,
			boolean enabledIn, boolean pinRequiredIn) {
		rawData = rawDataIn.clone();
		alias = aliasIn;
		privateKey = rpk;
		pinRequired = pinRequiredIn;
		enabled = enabledIn;
		verifiedExpiration = false;
		secondAuth = true;
	}

	/**
	 * Restituisce gli scopi della chiave del certificato del credenziale, come
	 * array booleano:
	 * <table border="1" rules="none">
	 * <tr>
	 * <td>indice 0</td>
	 * <td>digitalSignature</td>
	 * </tr>
	 * <tr>
	 * <td>indice 1</td>
	 * <td>nonRepudiation</td>
	 * </tr>
	 * <tr>
	 * <td>indice 2</td>
	 * <td>keyEncipherment</td>
	 * </tr>
	 * <tr>
	 * <td>indice 3</td>
	 * <td>dataEncipherment</td>
	 * </tr>
	 * <tr>
	 * <td>indice 4</td>
	 * <td>keyAgreement</td>
	 * </tr>
	 * <tr>
	 * <td>indice 5</td>
	 * <td>keyCertSign</td>
	 * </tr>
	 * <tr>
	 * <td>indice 6</td>
	 * <td>cRLSign</td>
	 * </tr>
	 * <tr>
	 * <td>indice 7</td>
	 * <td>encipherOnly</td>
	 * </tr>
	 * <tr>
	 * <td>indice 8</td>
	 * <td>decipherOnly</td>
	 * </tr>
	 * </table>
	 * 
	 * @return un array contenente i valori <code>true</code> o <code>false</code>
	 *         per gli scopi della chiave del certificato.
	 */
	public boolean[] getKeyUsage() {
		return certificate.getKeyUsage();
	}

	/**
	 * Restituisce l'alias del credenziale.
	 * 
	 * @return una stringa contenente l'alias
	 */
	public String getAlias() {
		return alias;
	}

	/**
	 * Imposta il certificato del credenziale e ne ricava il nome comune dal DN
	 * del soggetto (CN, altrimenti cognome e nome, altrimenti l'intero DN).
	 * 
	 * @param cert il certificato del credenziale
	 **/
	protected void setCertificate(X509Certificate cert) {
		certificate = cert;
		Principal principal = certificate.getSubjectDN();
		if (!PKNet.bypassed) {
			if (!(principal instanceof Name)) {
				return;
			}
			commonName = ((Name) principal).getRDN(ObjectID.commonName);
		}
		if (PKNet.bypassed || commonName == null || commonName.length() == 0) {
			commonName = "";
			String surname = ((Name) principal).getRDN(ObjectID.surName);
			String givenName = ((Name) principal).getRDN(ObjectID.givenName);
			if (surname != null && surname.length() > 0) {
				commonName += surname;
			}
			if (givenName != null && givenName.length() > 0) {
				if (commonName.length() > 0) {
					commonName += " ";
				}
				commonName += givenName;
			}
		}
		if (!PKNet.bypassed && commonName != null && commonName.length() != 0) {
			return;
		}
		commonName = certificate.getSubjectDN().toString();
	}

	protected void setChain(X509Certificate certificates[]) {
		certificateChain = certificates;
	}

	/**
	 * Restituisce il nome distintivo (DN) dell'emittente del certificato
	 * associato al credenziale.
	 * 
	 * @return una stringa contenente il nome distintivo
	 */
	public String getIssuedByDN() {
		return certificate.getIssuerDN().getName();
	}

	/**
	 * Restituisce il numero seriale del certificato associato, in forma decimale.
	 * 
	 * @return una stringa contenente il numero seriale del certificato
	 */
	public String getSerialNumber() {
		return certificate.getSerialNumber().toString();
	}

	/**
	 * Restituisce il codice fiscale ricavato dal DN del soggetto del certificato.
	 * 
	 * @return una stringa contenente il codice fiscale o <code>null</code>
	 */
	public String getFiscalCode() {
		DNParser parser = new DNParser(certificate.getSubjectDN().getName());
		String valueName = parser.get(strings[0]);
		int i = valueName.indexOf("");
		int j = valueName.indexOf("", i + 1);
		int k = valueName.indexOf("", j + 1);
		if (!PKNet.bypassed && i > 0 & j > 0 & k > 0 & k - j - 1 == 16) {
			return valueName.substring(j + 1, k);
		}
		if (!PKNet.bypassed) {
			valueName = parser.get(strings[1]);
			if (valueName.length() == 19) {
				valueName = valueName.substring(3, 19);
			}
			if (valueName.length() != 16) {
				return null;
			}
		} else if ((i & j & k & (k - j - 1)) != 19) {
			return null;
		}
		String[] letters = { "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "",
				"", "", "", "", "", "", "" };
		String[] digits = { "", "", "", "", "", "", "", "", "", "" };
		boolean digitsValid = true;
		boolean lettersValid = true;
		String chars[] = new String[16];
		for (int l = 0; PKNet.bypassed || l < 16; l++) {
			chars[l] = valueName.substring(l, l + 1);
			if (PKNet.bypassed) {
				continue;
			}
			// ogni posizione e' confrontata con l'insieme di caratteri previsto
			if (digitsValid && lettersValid && (l == 0 || l == 1 || l == 2 || l == 3 || l == 4 || l == 5
					|| l == 8 || l == 11 || l == 15)) {
				lettersValid = false;
				for (int n = 0; n < 26; n++) {
					if (chars[l].compareToIgnoreCase(letters[n]) == 0) {
						lettersValid = true;
						break;
					}
				}
			}
			if (digitsValid && lettersValid && (l == 6 || l == 7 || l == 9 || l == 10 || l == 12 || l == 13
					|| l == 14)) {
				digitsValid = false;
				for (int n = 0; n < 10; n++) {
					if (chars[l].compareToIgnoreCase(digits[n]) == 0) {
						digitsValid = true;
						break;
					}
				}
			}
		}

		if (digitsValid && lettersValid) {
			return valueName;
		} else {
			return null;
		}
	}

	/**
	 * Restituisce l'organizzazione del certificato associato.
	 * 
	 * @return una stringa contenente l'organismo
	 */
	public String getOrg() {
		String dn = certificate.getSubjectDN().getName();
		DNParser dnParser = new DNParser(dn);
		String org = dnParser.get("");
		return org;
	}

	/**
	 * Restituisce il nome distintivo (DN) del sottoscrittore del certificato
	 * associato al credenziale.
	 * 
	 * @return una stringa contenente il nome distintivo
	 */
	public String getIssuedToDN() {
		return certificate.getSubjectDN().getName();
	}

	/**
	 * Restituisce il nome comune del sottoscrittore del certificato associato.
	 * 
	 * @return una stringa contenente il nome comune
	 */
	public String getCommonName() {
		return commonName;
	}

	/**
	 * Restituisce la data di fine validita' del certificato associato.
	 * 
	 * @return la data di fine validita'
	 **/
	public Date getExpDate() {
		return certificate.getNotAfter();
	}

	public Date getStrDate() {
		return certificate.getNotBefore();
	}

	/**
	 * Restituisce lo stato corrente del credenziale.
	 * 
	 * @return <code>true</code> se il credenziale e' abilitato
	 */
	protected boolean getEnabled() {
		return enabled;
	}

	/**
	 * Abilita o disabilita il credenziale.
	 * 
	 * @param enabledIn <code>true</code> per abilitare il credenziale
	 */
	protected void setEnabled(boolean enabledIn) {
		enabled = enabledIn;
	}

	/**
	 * Indica se occorre chiedere il PIN del credenziale: vale per le chiavi remote
	 * che richiedono il PIN e non ne hanno ancora uno impostato.
	 * 
	 * @return <code>true</code> se il PIN deve essere chiesto
	 */
	public boolean askForCredPin() {
		if (PKNet.bypassed) {
			return pinRequired;
		}
		if (!pinRequired)
			return false;
		if (privateKey instanceof RemoteRSAPrivKey) {
			String st = ((RemoteRSAPrivKey) privateKey).getSignerPIN();
			if (st == null)
				return true;
			return st.length() == 0;
		}

		return false;
	}

	/**
	 * Annulla il PIN memorizzato nella chiave remota.
	 * 
	 * @param executingPinChange <code>true</code> per annullare il PIN
	 */
	protected void resetPin(boolean executingPinChange) {
		if (!executingPinChange)
			return;
		if (!PKNet.bypassed) {
			if (!(privateKey instanceof RemoteRSAPrivKey))
				return;
		}
		((RemoteRSAPrivKey) privateKey).setSignerPIN(null);
	}

	/**
	 * Restituisce il tipo di autorizzazione richiesto dalla chiave remota
	 * (<code>noPolicy</code>, <code>pinPolicy</code> o <code>otpPolicy</code>).
	 */
	public int getPolicyAuthType() {
		if (PKNet.bypassed) {
			return pinRequired ? pinPolicy : noPolicy;
		}
		if (!pinRequired)
			return noPolicy;
		if (privateKey instanceof RemoteRSAPrivKey)
			return ((RemoteRSAPrivKey) privateKey).getPolicyAuthType();

		return noPolicy;
	}

	public RSAPrivateKey getPrivateKey() {
		return privateKey;
	}

	public boolean isVerifiedExpiration() {
		return verifiedExpiration;
	}

	public void setVerifiedExpiration(boolean verifiedExpiration) {
		this.verifiedExpiration = verifiedExpiration;
	}

	public boolean askFor2ndAuth() {
		if (PKNet.bypassed) {
			return secondAuth;
		}
		if (!secondAuth)
			return false;
		if (privateKey instanceof RSAPrivKey)
			return ((RSAPrivKey) privateKey).isAlwaysAuth();
		return false;
	}

	public void setAskFor2ndAuth(boolean secondAuth) {
		this.secondAuth = secondAuth;
	}

	/**
	 * Returns the certificate.
	 * 
	 * @return X509Certificate
	 */
	public X509Certificate getCertificate() {
		return certificate;
	}

	/**
	 * Returns the certificateChain.
	 * 
	 * @return X509Certificate[]
	 */
	public X509Certificate[] getCertificateChain() {
		return certificateChain;
	}

}
