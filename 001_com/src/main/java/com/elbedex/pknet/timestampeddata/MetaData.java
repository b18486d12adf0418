package com.elbedex.pknet.timestampeddata;

import com.elbedex.pknet.PKNetException;

import iaik.asn1.ASN1Object;
import iaik.asn1.DerCoder;

import org.bouncycastle.asn1.ASN1Boolean;
import org.bouncycastle.asn1.DERIA5String;
import org.bouncycastle.asn1.DERUTF8String;

/**
 * MetaData (RFC 5544): file name and media type of time stamped data; when hash
 * protected, its encoding is hashed before the data.
 */
public class MetaData {

	private final boolean hashProtected;
	private final String fileName;
	private final String mediaType;

	public MetaData(boolean hashProtected, String fileName, String mediaType) {
		this.hashProtected = hashProtected;
		this.fileName = fileName;
		this.mediaType = mediaType;
	}

	public boolean isHashProtected() {
		return hashProtected;
	}

	/** MetaData ::= SEQUENCE { hashProtected BOOLEAN, fileName UTF8String OPTIONAL, mediaType IA5String OPTIONAL, ... } */
	ASN1Object toASN1Object() throws PKNetException {
		try {
			return DerCoder.decode(new org.bouncycastle.asn1.cms.MetaData(ASN1Boolean.getInstance(hashProtected),
					fileName == null ? null : new DERUTF8String(fileName),
					mediaType == null ? null : new DERIA5String(mediaType), null).getEncoded());
		} catch (Exception e) {
			throw new PKNetException(276, e.getMessage());
		}
	}
}
