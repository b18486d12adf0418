package com.elbedex.pknet;

public class CertificateID {

	public static int count =0;

	protected String issuerDN;
	protected String serialNum;
	protected boolean found;
	
	public CertificateID() {
		found = false;
	}
	
	public CertificateID (String  issuer, String serial){
			
		this.issuerDN = issuer;
		this.serialNum = serial;		
		found = false;		
	}
	
	public void setFound (boolean cond){
		this.found = cond;
	}
	
	public boolean isFound (){
		return this.found ;
	}
	
	public void SetIssuerDN (String dn) {
		this.issuerDN = dn;
	}
	
	public void SetSerialNum (String serial) {
		this.serialNum = serial;
	}
	
	
	public String GetIssuerDN (){
		
		if (issuerDN == null)
			return null; 
		else return issuerDN;
	}
	
	public String GetSerialNum () {
		return this.serialNum ;
	}
	
}
