/*
 * Declares what a credential source must offer: checking for a token and its type, PIN login, PIN
 * change and whether a change is required, listing or selecting credentials, logging in with a
 * credential and a second login step, removing credentials, importing PFX data under a name, and
 * Finalize. Every method except Finalize may throw PKNetException.
 */
package com.elbedex.pknet;

public interface ICredentials {
	
	/**
	 * selrarex and software are fixed integer codes; no method here takes or returns them.
	 */
	public static final int selrarex=1;
	public static final int software=2;
	
	public String getTokenType() throws PKNetException;
	public boolean isTokenPresent() throws PKNetException;
	public boolean AskPIN() throws PKNetException;
	public void makeLogin(String pin) throws PKNetException;
	public void changePin(String oldPin, String newPin, String oldCredential) throws PKNetException;
	public void makeCredentialLogin(Credential cred) throws PKNetException;
	public Credential selectSignCredential(String pin) throws PKNetException;
	public Credential[] getList(String pin) throws PKNetException;
	public Credential[] getList(String pin, String status) throws PKNetException;
	public void remove(String tname, Credential cred) throws PKNetException ;
	public void importFromPFX(String tname, byte[] pfxdata, String PFXPassword) throws PKNetException;
	public void Finalize();
	
	public void make2ndAuthLogin(Credential cred) throws PKNetException;
	public boolean isChangePINRequired() throws PKNetException ;
	

}
