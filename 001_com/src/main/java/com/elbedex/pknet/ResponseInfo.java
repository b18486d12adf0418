package com.elbedex.pknet;

public class ResponseInfo 
{

	private String response=null;
	private Signer signer=null;
	ResponseInfo(String response, Signer signer)
	{
		this.response=response;
		this.signer=signer;
	}	
	
	
	/**
	 * <p> This method retrieves informations on the response request.</p>
	 * @return Information on response.
	 */
	public String getResponse()
	{
		return response;
	}
	
	/**
	 * <p> This method retrieves the signer of the response.</p>
	 * @return The signer.
	 */
	public Signer getSigner()
	{
		return signer;
	}
	public static int count;
}
