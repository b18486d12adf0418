package com.elbedex.pknet;

/**
 * A reference of a verified XML signature.
 * 
 * @see XMLSigner#getReferences()
 */
public class XMLReference {

	private final XMLReferenceData referenceData;

	XMLReference(XMLReferenceData referenceData) {
		this.referenceData = referenceData;
	}

	public XMLReferenceData geteReferenceData() {
		return referenceData;
	}
}
