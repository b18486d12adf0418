package com.elbedex.pknet;

public class Credentials {
	// constants
	public static final int selrarex = 1; // PKCS#11
	public static final int software = 2;

	// data
	private static ICredentials provider = null;

	public static boolean loaded;

	// Functions
	protected static synchronized void initialize(String hintMachine)
			throws PKNetException {
		if (!PKNet.bypassed) {
			if (provider != null)
				return;
			provider = PKNet.GetCredentials();
		}
	}

	protected static synchronized void release() {
		if (!PKNet.bypassed) {
			if (provider == null)
				return;
		}
		provider.Finalize();
		provider = null;
	}

	/**
	 * Restituisce il tipo del token corrente.
	 * 
	 * @return il tipo del token
	 * @throws PKNetException se si e' verificato un errore
	 */
	public static String getTokenType() throws PKNetException {
		if (!PKNet.bypassed && (provider == null))
			initialize(null);
		return provider.getTokenType();
	}

	/**
	 * Indica se il token e' presente.
	 * 
	 * @return <code>true</code> se il token e' presente
	 */
	public static boolean isTokenPresent() throws PKNetException {
		if (!PKNet.bypassed && (provider == null))
			initialize(null);
		return provider.isTokenPresent();
	}

	/**
	 * Indica se occorre chiedere il PIN.
	 * 
	 * @return <code>true</code> se il PIN deve essere chiesto
	 * @throws PKNetException
	 */
	public static boolean AskPIN() throws PKNetException {
		if (!PKNet.bypassed && (provider == null))
			initialize(null);
		return provider.AskPIN();
	}

	/**
	 * Effettua il login per un credenziale disponibile.
	 * 
	 * @param _alias l'alias del credenziale
	 * @throws PKNetException
	 */
	public static void makeLogin(String _alias) throws PKNetException {
		if (!PKNet.bypassed && (provider == null))
			initialize(null);
		provider.makeLogin(_alias);
	}

	/**
	 * Seleziona il credenziale per la firma indicato dall'alias.
	 * 
	 * @param _alias l'alias del credenziale
	 * 
	 * @return il credenziale selezionato
	 * @throws PKNetException
	 */
	static public Credential selectSignCredential(String _alias)
			throws PKNetException {
		if (!PKNet.bypassed && (provider == null))
			initialize(null);
		return provider.selectSignCredential(_alias);
	}

	/**
	 * Restituisce la lista dei credenziali disponibili.
	 * 
	 * @param _alias filtro passato al fornitore dei credenziali
	 * @return the credentials available or null if unavailable
	 */
	static public Credential[] getList(String _alias) throws PKNetException {
		if (!PKNet.bypassed && (provider == null))
			initialize(null);
		return provider.getList(_alias);
	}
}
