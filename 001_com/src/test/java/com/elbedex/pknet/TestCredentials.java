package com.elbedex.pknet;

import iaik.x509.X509Certificate;

import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.interfaces.RSAPrivateKey;
import java.util.Date;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

/** Software credentials issued by one generated test CA, made as the token credentials are: certificate, chain and key. */
final class TestCredentials {

	private static KeyPair caKeys;
	private static X509Certificate ca;

	private TestCredentials() {
	}

	static synchronized Credential issue(String subject) throws Exception {
		if (ca == null) {
			caKeys = keys();
			ca = cert("CN=Test CA", caKeys);
		}
		KeyPair keys = keys();
		X509Certificate cert = cert(subject, keys);
		Credential credential = new Credential(cert.getEncoded(), subject, (RSAPrivateKey) keys.getPrivate(), true);
		credential.setCertificate(cert);
		credential.setChain(new X509Certificate[] { cert, ca });
		return credential;
	}

	private static KeyPair keys() throws Exception {
		KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
		g.initialize(2048);
		return g.generateKeyPair();
	}

	private static X509Certificate cert(String subject, KeyPair keys) throws Exception {
		long now = System.currentTimeMillis();
		return new X509Certificate(new JcaX509v3CertificateBuilder(new X500Name("CN=Test CA"), BigInteger.valueOf(now),
				new Date(now - 60000), new Date(now + 86400000L), new X500Name(subject), keys.getPublic())
				.build(new JcaContentSignerBuilder("SHA256withRSA").build(caKeys.getPrivate())).getEncoded());
	}
}
