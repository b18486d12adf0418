package com.elbedex.pknet;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.elbedex.pknet.util.Utils;
import iaik.asn1.structures.AlgorithmID;
import iaik.cms.SignedData;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.Date;
import java.util.Properties;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class EnvelopeTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private static final byte[] DATA = "atto da firmare".getBytes();
	private static Credential mario;
	private static Credential notary;

	@BeforeClass
	public static void setUp() throws Exception {
		PKNet.bypassed = true;
		mario = TestCredentials.issue("CN=Mario Rossi");
		notary = TestCredentials.issue("CN=Notaio");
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

	@Test
	public void signerReportsMd5WithRsaAndRefusesMd2WithRsa() throws Exception {
		assertEquals(Utils.md5WithRSAEncryption,
				Utils.getSignatureAlgorithm(AlgorithmID.md5WithRSAEncryption));
		try {
			Utils.getSignatureAlgorithm(AlgorithmID.md2WithRSAEncryption);
			fail("MD2 with RSA reported as an accepted algorithm");
		} catch (PKNetException e) {
			assertEquals(792, e.getErrorCode());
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
