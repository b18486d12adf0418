package com.elbedex.pknet;

import iaik.x509.X509Certificate;

import java.util.Date;

/**
 * Informations about a time stamp: the time stamping authority certificate and
 * the time of the signature.
 */
public class TimeStamp {

	private final Date time;
	private final X509Certificate certificate;

	TimeStamp(Date time, X509Certificate certificate) {
		this.time = time;
		this.certificate = certificate;
	}

	/** Returns the time certified by the time stamp. */
	public Date getTime() {
		return time;
	}

	/** Returns the certificate of the time stamping authority. */
	public X509Certificate getCertificate() {
		return certificate;
	}
}
