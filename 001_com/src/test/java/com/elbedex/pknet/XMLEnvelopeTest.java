package com.elbedex.pknet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import iaik.x509.X509Certificate;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.interfaces.RSAPrivateKey;
import java.util.Date;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class XMLEnvelopeTest {

	private static final String XML = "<atto><testo>importo 100 euro</testo></atto>";
	private static Credential mario;

	@BeforeClass
	public static void setUp() throws Exception {
		PKNet.bypassed = true;
		KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
		g.initialize(2048);
		KeyPair caKeys = g.generateKeyPair();
		KeyPair keys = g.generateKeyPair();
		X509Certificate ca = cert("CN=Test CA", caKeys, caKeys);
		X509Certificate cert = cert("CN=Mario Rossi", keys, caKeys);
		mario = new Credential(cert.getEncoded(), "CN=Mario Rossi", (RSAPrivateKey) keys.getPrivate(), true);
		mario.setCertificate(cert);
		mario.setChain(new X509Certificate[] { cert, ca });
	}

	@AfterClass
	public static void tearDown() {
		PKNet.bypassed = false;
	}

	private static X509Certificate cert(String subject, KeyPair keys, KeyPair issuer) throws Exception {
		long now = System.currentTimeMillis();
		return new X509Certificate(new JcaX509v3CertificateBuilder(new X500Name("CN=Test CA"), BigInteger.valueOf(now),
				new Date(now - 60000), new Date(now + 86400000L), new X500Name(subject), keys.getPublic())
				.build(new JcaContentSignerBuilder("SHA256withRSA").build(issuer.getPrivate())).getEncoded());
	}

	private static String sign() throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		new XMLEnvelope().sign(new ByteArrayInputStream(XML.getBytes("UTF-8")), mario, out);
		return out.toString("UTF-8");
	}

	private static XMLVerifyInfo verify(String xml) throws Exception {
		return new XMLEnvelope().verify(new ByteArrayInputStream(xml.getBytes("UTF-8")));
	}

	@Test
	public void signedDocumentVerifiesNamingSigner() throws Exception {
		XMLVerifyInfo info = verify(sign());

		assertEquals(1, info.getSignerCount());
		assertEquals(0, info.getInvalidSignCount());
		XMLSigner signer = info.getSigner(0);
		assertEquals("Mario Rossi", signer.getCommonName());
		assertEquals(mario.getSerialNumber(), signer.getCertificateSN());
		assertEquals(Signer.CERT_VALID, signer.getCertificateStatus());
		assertTrue(signer.getSigningTime() != null);
		// the enveloped reference covers the document without its signature
		assertEquals(XML.length(), signer.getSignedDocumentLen(0));
	}

	@Test
	public void documentChangedAfterSigningIsReportedInvalid() throws Exception {
		XMLVerifyInfo info = verify(sign().replace("100 euro", "900 euro"));

		assertEquals(1, info.getSignerCount());
		assertEquals(1, info.getInvalidSignCount());
	}
}
