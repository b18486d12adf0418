package com.elbedex.pknet;

import iaik.xml.crypto.xades.timestamp.TimeStampToken;
import iaik.xml.crypto.xades.timestamp.TimeStampTokenException;

/** A time-stamp token of the PKNet time stamping, as a XAdES time-stamp property carries it. */
class XadesTimeStampToken implements TimeStampToken {

	private final iaik.tsa.asn1.TimeStampToken token;

	XadesTimeStampToken(iaik.tsa.asn1.TimeStampToken token) throws TimeStampTokenException {
		if (token == null)
			throw new TimeStampTokenException("no time-stamp token");
		this.token = token;
	}
}
