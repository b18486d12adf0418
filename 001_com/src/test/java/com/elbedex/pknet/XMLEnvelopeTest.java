package com.elbedex.pknet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;


import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class XMLEnvelopeTest {

	private static final String XML = "<atto><testo>importo 100 euro</testo></atto>";
	private static Credential mario;

	@BeforeClass
	public static void setUp() throws Exception {
		PKNet.bypassed = true;
		mario = TestCredentials.issue("CN=Mario Rossi");
	}

	@AfterClass
	public static void tearDown() {
		PKNet.bypassed = false;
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
