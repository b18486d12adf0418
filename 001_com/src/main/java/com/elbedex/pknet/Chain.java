package com.elbedex.pknet;

import iaik.asn1.ObjectID;
import iaik.asn1.structures.Name;
import iaik.x509.X509Certificate;

import java.security.Principal;
import java.util.Date;

public class Chain {

	private X509Certificate[] certificates = null;
	private int               certStatus   = 0; 
	private String            label        = ""; 
	private Date              validFrom    = null; 
	private Date              validTo      = null; 
	private String            ocspUrl      = null; 
	private Name              issuerName   = null; 
	private Name              subjectName  = null; 
	private String            crlUrl       = null; 
	private boolean           trusted      = false; 
	private String            sigAlgorithm = null; 
	private int               pathLength   = -1; 
	private String            subjectKeyId = null; 
	private int               keyUsage     = -1; 
	private String            policyOid    = null; 
	private String[]          policies     = null; 

	public static boolean debugFlag;

	Chain (X509Certificate[] certificate, int certStatus, String label) {   
	    	
	    this.certificates = certificate;
	    this.certStatus   = certStatus;
	    this.label        = label;
	    
	    // Trovo subject name e issuer name
	    if (certificates != null && certificates.length > 0) {
	        Principal subjectPrincipal = certificates[0].getSubjectDN();
	        if (subjectPrincipal instanceof Name)
	        	this.subjectName = (Name)subjectPrincipal;     
	        Principal issuerPrincipal = certificates[0].getIssuerDN();
	        if (issuerPrincipal instanceof Name)
		        this.issuerName = (Name)issuerPrincipal;     
	    }
	}
	
	Chain (X509Certificate certificateA, X509Certificate certificateB, 
			                	int certStatus, String label) {   
		boolean bBypassed = PKNet.bypassed;

	    this.certificates = new X509Certificate[2];
	    this.certificates[0] = certificateA;
	    this.certificates[1] = certificateB;
	    this.certStatus   = certStatus;
	    this.label        = label;
	    
	    // Trovo subject name e issuer name
        if (this.certificates != null && this.certificates.length > 0) {
            Principal subjectPrincipal = this.certificates[0].getSubjectDN();
            if (bBypassed) {
            	// when bypassed, the subject DN is used as issuer name only
            	if (subjectPrincipal instanceof Name)
            		this.issuerName = (Name)subjectPrincipal;
            }
            else {
            	if (subjectPrincipal instanceof Name)
	        		this.subjectName = (Name)subjectPrincipal;     
            	Principal issuerPrincipal = this.certificates[0].getIssuerDN();
            	if (issuerPrincipal instanceof Name)
	                this.issuerName = (Name)issuerPrincipal;     
            }
        }
	}
        	

	public int getCertStatus() {
	    return certStatus;
	}
	
	protected void setCertStatus(int certStatus) {
	    this.certStatus = certStatus;
	}
	
	protected String getLabel() {
	    return label;
	}
		
	protected void setLabel(String label) {
	    this.label = label;
	}
	
	protected void setValidFrom(Date date) {
	    this.validFrom  = date;
	}
		
	protected Date getValidFrom() {
	    return validFrom;
	}

	protected void setValidTo(Date date) {
	    this.validTo  = date;
	}
		
	protected Date getValidTo() {
	    return validTo;
	}
	
	protected String getOcspUrl() {
	    return ocspUrl;
	}
		
	protected void setOcspUrl(String ocspUrl) {
	    this.ocspUrl = ocspUrl;
	}

	public X509Certificate[] getChain() {
	    return certificates;
	}
	
	protected void setCrlUrl(String crlUrl) {
	    this.crlUrl = crlUrl;
	}
		
	protected String getCrlUrl() {
	    return crlUrl;
	}

	protected void setTrusted(boolean trusted) {
	    this.trusted  = trusted;
	}
		
	protected boolean isTrusted() {
	    return trusted;
	}

	protected void setSigAlgorithm(String sigAlgorithm) {
	    this.sigAlgorithm = sigAlgorithm;
	}
	
	protected String getSigAlgorithm() {
		return sigAlgorithm;
	}
	
	protected void setPathLength(int pathLength) {
	    this.pathLength = pathLength;
	}
	
	protected int getPathLength() {
		return pathLength;
	}
	
	protected void setSubjectKeyId(String subjectKeyId) {
	    this.subjectKeyId = subjectKeyId;
	}
	
	protected String getSubjectKeyId() {
		return subjectKeyId;
	}
	
	protected void setKeyUsage(int keyUsage) {
	    this.keyUsage = keyUsage;
	}
	
	protected int getKeyUsage() {
		return keyUsage;
	}
	
	protected void setPolicyOid(String policyOid) {
	    this.policyOid = policyOid;
	}
	
	protected String getPolicyOid() {
		return policyOid;
	}
	
	protected void setPolicies(String[] policies) {
	    this.policies = policies;
	}
	
	protected String[] getPolicies() {
		return policies;
	}
	
	protected String getSubjectRdn(ObjectID id) {
		boolean bBypassed = PKNet.bypassed;
		Object  oAppo;
		if (bBypassed)
			return (String)(Object)this.subjectName;
        if (subjectName == null)
            return null;
		oAppo = this.subjectName.getRDNValue(id);
        if (!( oAppo instanceof String))
        	return null;
        return (String)oAppo;
	}
	
	protected String getIssuerRdn(ObjectID id) {
		boolean bBypassed = PKNet.bypassed;
		Object  oAppo;
		if (bBypassed)
			return (String)(Object)this.subjectName;
        if (subjectName == null)
            return null;
		oAppo = this.issuerName.getRDNValue(id);
        if (!( oAppo instanceof String))
        	return null;
        return (String)oAppo;
	}
}
