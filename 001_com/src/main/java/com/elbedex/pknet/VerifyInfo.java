package com.elbedex.pknet;

/**
* A class to represent the result of the PKNet sign verification process.
*/

public class VerifyInfo 
{
	private byte data[] = null;
	private Signer signers[] = null;
	private int invalidSignCount = 0;
	
	VerifyInfo(byte data[], Signer signers[], int inv)
	{
		this.data = data;
		this.signers = signers;
		invalidSignCount = inv;
	}
	
	/**
	* Returns the number of invalid or unchecked signers.
	* @return The number of invalid or unchecked signers.
	*/
	public int getInvalidSignCount()
	{
		return invalidSignCount;
	}
	
	/**
	* Use this method to get the original data that has been signed.
	* @return The original data without signatures.
	*/
	public byte[] getData()
	{
		return data;
	}
	
	/**
	* Returns number of signers of the signed data.
     * @return Number of signers
	*/
	public int getSignerCount()
	{
		return signers.length;
	}
	
	/**
	* Access the signer directory to get the signer info.
	* @param i index of the sign on the directory (0..count-1)
	* @return The Signer object at index i in the signer directory.
	*/
	public Signer getSigner(int i)
	{
		return signers[i];
	}
	
    /** 
    * Get all signer objects.
     * @return The array of all Signer objects.
    */
	public Signer[] getSigners()
	{
		return signers;
	}

	public static int defaultCount = 0;
}
