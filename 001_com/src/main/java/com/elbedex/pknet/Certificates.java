package com.elbedex.pknet;

import iaik.x509.X509Certificate;

import java.util.Hashtable;

import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * Issuer certificates that signature verification looks up when an envelope does not
 * carry them: the trusted store (the Java trust store) and a cache of the issuers seen
 * in envelopes.
 */
class Certificates
{
	private static Hashtable cache = new Hashtable();
	private static java.security.cert.X509Certificate[] store = null;

	/** Empties the cache and the store, which is read again when next needed */
	static synchronized void reset()
	{
		cache.clear();
		store = null;
	}

	static synchronized void refreshStore(boolean reload)
	{
		if (reload)
			store = null;
	}

	static synchronized void refreshCache(boolean clear)
	{
		if (clear)
			cache.clear();
	}

	/** Remembers an issuer certificate found in an envelope */
	static synchronized void addIssuer(X509Certificate cert)
	{
		cache.put(cert.getSubjectDN().toString(), cert);
	}

	/**
	 * Finds the issuer of a certificate in the cache or in the trusted store.
	 * @return the issuer, or null if neither holds it
	 */
	static synchronized X509Certificate findIssuer(X509Certificate cert)
	{
		String issuerName = cert.getIssuerDN().toString();
		X509Certificate issuer = (X509Certificate) cache.get(issuerName);
		if (issuer != null)
			return issuer;
		try
		{
			if (store == null)
			{
				TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
				tmf.init((java.security.KeyStore) null);
				store = ((X509TrustManager) tmf.getTrustManagers()[0]).getAcceptedIssuers();
			}
			for (int i = 0; i < store.length; i++)
				if (store[i].getSubjectX500Principal().equals(cert.getIssuerX500Principal()))
					return new X509Certificate(store[i].getEncoded());
		}
		catch (Exception e)
		{
			PKNet.errorTrace(e.getMessage());
		}
		return null;
	}
}
