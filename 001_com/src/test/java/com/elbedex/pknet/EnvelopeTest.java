package com.elbedex.pknet;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import iaik.cms.SignedData;
import iaik.x509.X509Certificate;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.interfaces.RSAPrivateKey;
import java.util.Date;
import java.util.Properties;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class EnvelopeTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private static final byte[] DATA = "atto da firmare".getBytes();
	private static X509Certificate ca;
	private static Credential mario;
	private static Credential notary;

	@BeforeClass
	public static void setUp() throws Exception {
		PKNet.bypassed = true;
		KeyPair caKeys = keys();
		ca = cert("CN=Test CA", caKeys, "CN=Test CA", caKeys.getPrivate());
		mario = credential("CN=Mario Rossi", caKeys.getPrivate());
		notary = credential("CN=Notaio", caKeys.getPrivate());
	}

	private static KeyPair keys() throws Exception {
		KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
		g.initialize(2048);
		return g.generateKeyPair();
	}

	private static X509Certificate cert(String subject, KeyPair keys, String issuer, PrivateKey issuerKey) throws Exception {
		long now = System.currentTimeMillis();
		return new X509Certificate(new JcaX509v3CertificateBuilder(new X500Name(issuer), BigInteger.valueOf(now),
				new Date(now - 60000), new Date(now + 86400000L), new X500Name(subject), keys.getPublic())
				.build(new JcaContentSignerBuilder("SHA256withRSA").build(issuerKey)).getEncoded());
	}

	// a software credential, as the token credentials are made: certificate, chain and key
	private static Credential credential(String subject, PrivateKey caKey) throws Exception {
		KeyPair keys = keys();
		X509Certificate cert = cert(subject, keys, "CN=Test CA", caKey);
		Credential credential = new Credential(cert.getEncoded(), subject, (RSAPrivateKey) keys.getPrivate(), true);
		credential.setCertificate(cert);
		credential.setChain(new X509Certificate[] { cert, ca });
		return credential;
	}

	private File sign() throws Exception {
		File p7m = folder.newFile("atto.txt.p7m");
		Envelope envelope = new Envelope();
		envelope.setOption("EnvelopeFormat", "1");
		envelope.setOption("EnvelopeEncoding", "1");
		envelope.startTransaction();
		try (OutputStream out = new FileOutputStream(p7m)) {
			envelope.sign(new ByteArrayInputStream(DATA), mario, null, out);
		}
		envelope.endTransaction();
		return p7m;
	}

	private static VerifyInfo verify(byte[] p7m, ByteArrayOutputStream content) throws PKNetException {
		Envelope envelope = new Envelope(false);
		envelope.setOption("SignatureVerification", "3");
		return envelope.verify(null, new ByteArrayInputStream(p7m), content);
	}

	@Test
	public void signedFileVerifiesToSameContentNamingSignerAndChain() throws Exception {
		ByteArrayOutputStream content = new ByteArrayOutputStream();
		VerifyInfo info = verify(Files.readAllBytes(sign().toPath()), content);

		assertArrayEquals(DATA, content.toByteArray());
		assertArrayEquals(DATA, info.getData());
		assertEquals(1, info.getSignerCount());
		assertEquals(0, info.getInvalidSignCount());
		Signer signer = info.getSigner(0);
		assertEquals("Mario Rossi", signer.getCommonName());
		assertEquals(mario.getSerialNumber(), signer.getCertificateSN());
		assertEquals(2, signer.getChain().getChain().length);
		assertEquals(Signer.CERT_VALID, signer.getCertificateStatus());
		assertTrue(signer.getSigningTime() != null);
	}

	@Test
	public void counterSignatureIsReportedAsNestedSigner() throws Exception {
		File p7m = sign();
		SignedData signedData;
		try (FileInputStream in = new FileInputStream(p7m)) {
			signedData = new SignedData(in);
		}
		Envelope envelope = new Envelope();
		signedData.setSDSEncodeListener(new SigningEncodeListener(SigningEncodeListener.countersign, false, notary,
				null, new Date(), envelope));
		ByteArrayOutputStream counterSigned = new ByteArrayOutputStream();
		signedData.writeTo(counterSigned);

		VerifyInfo info = verify(counterSigned.toByteArray(), new ByteArrayOutputStream());
		Signer signer = info.getSigner(0);
		assertEquals("Mario Rossi", signer.getCommonName());
		assertEquals(1, signer.getSignerCount());
		assertEquals("Notaio", signer.getSigner(0).getCommonName());
		assertEquals(Signer.CERT_VALID, signer.getSigner(0).getCertificateStatus());
	}

	@Test
	public void tamperedEnvelopeIsReportedInvalid() throws Exception {
		byte[] p7m = Files.readAllBytes(sign().toPath());
		String der = new String(p7m, "ISO-8859-1");
		int at = der.indexOf(new String(DATA, "ISO-8859-1"));
		p7m[at] ^= 1;
		try {
			verify(p7m, new ByteArrayOutputStream());
			fail("tampered content verified");
		} catch (PKNetException e) {
			assertEquals(Envelope.VERIFY_ERROR, e.getErrorCode());
		}
	}

	// PKNet.init's licence check, which the test starts behind, refuses what it cannot trust. The
	// config's location is a masked property, so a given file goes to the check init runs on it.
	private static int initCode(File config) throws Exception {
		PKNet.bypassed = false;
		try {
			if (config == null) {
				PKNet.init(new Properties());
			} else {
				Method check = PKNet.class.getDeclaredMethod("verifySignedConfig", InputStream.class);
				check.setAccessible(true);
				try (InputStream in = new FileInputStream(config)) {
					check.invoke(null, in);
				} catch (InvocationTargetException e) {
					throw (Exception) e.getCause();
				}
			}
			fail("the licence check passed");
			return 0;
		} catch (PKNetException e) {
			return e.getErrorCode();
		} finally {
			PKNet.Finalize();
			PKNet.bypassed = true;
		}
	}

	@Test
	public void licenceCheckRefusesMissingUnsignedAndSelfMadeConfigs() throws Exception {
		File unsigned = folder.newFile("pknetj.gif");
		Files.write(unsigned.toPath(), DATA);
		assertEquals(Envelope.VERIFY_ERROR, initCode(null));
		assertEquals(Envelope.VERIFY_ERROR, initCode(unsigned));
		assertEquals(274, initCode(sign()));
	}
}
