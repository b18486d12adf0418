package com.elbedex.pknet;

public class SessionInfo {

	private String session=null;
	private Signer signer=null;
	SessionInfo(String session, Signer signer)
	{
		this.session=session;
		this.signer=signer;
	}	
	
	
	/**
	 * <p> This method retrieves information on the session request.</p>
	 * @return Information on session.
	 */
	public String getSession()
	{
		return session;
	}
	
	/**
	 * <p> This method retrieves the signer of the session.</p>
	 * @return The signer.
	 */
	public Signer getSigner()
	{
		return signer;
	}
	public static int count;
}
