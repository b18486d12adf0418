package com.elbedex.pknet;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

/**
 * The data a reference of an XML signature covers: its URI and the bytes
 * digested for it.
 */
public class XMLReferenceData {

	private final String referenceURI;
	private final byte[] data;

	XMLReferenceData(String referenceURI, byte[] data) {
		this.referenceURI = referenceURI;
		this.data = data;
	}

	public String getReferenceURI() {
		return referenceURI;
	}

	/** Returns the referenced data, or null if they are not known. */
	public InputStream getDataStream() throws PKNetException {
		return data == null ? null : new ByteArrayInputStream(data);
	}

	public int getDataLength() {
		return data == null ? 0 : data.length;
	}
}
