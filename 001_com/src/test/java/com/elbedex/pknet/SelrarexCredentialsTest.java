package com.elbedex.pknet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.Signature;
import java.util.Properties;

import org.junit.Assume;
import org.junit.Test;

/**
 * The token credentials against a SoftHSM2 token made by stubs/token/make-token.sh. The JVM needs
 * SOFTHSM2_CONF set (the test writes that file) and java.library.path holding libselrarex.so.
 */
public class SelrarexCredentialsTest {

	private static final String MODULE = "/usr/lib/softhsm/libsofthsm2.so";

	@Test
	public void findsTokenListsLogsInChangesPinAndSigns() throws Exception {
		String conf = System.getenv("SOFTHSM2_CONF");
		try {
			System.loadLibrary("selrarex");
		} catch (UnsatisfiedLinkError e) {
			conf = null;
		}
		Assume.assumeTrue(conf != null && new File(MODULE).isFile());
		Path dir = Files.createTempDirectory("token");
		assertEquals(0, new ProcessBuilder("sh", "../stubs/token/make-token.sh", dir.toString()).inheritIO().start().waitFor());
		Files.copy(dir.resolve("softhsm2.conf"), Path.of(conf), StandardCopyOption.REPLACE_EXISTING);

		// Behind the licence check: init refuses, but keeps the properties (the card library path
		// goes by its plain key to Selrarex.createInstance) and has registered the token providers.
		boolean bypassed = PKNet.bypassed;
		PKNet.bypassed = false;
		Properties props = new Properties();
		props.setProperty("SelrarexLibraryPath", MODULE);
		try {
			PKNet.init(props);
			fail("the licence check passed");
		} catch (PKNetException e) {
		}
		// as a licence with the external GUI does: the PINs come from the caller, not a dialog
		Field gui = PKNet.class.getDeclaredField("externalGuiEnabled");
		gui.setAccessible(true);
		gui.setBoolean(null, true);
		ICredentials token = PKNet.GetCredentials();
		try {
			assertTrue(token.isTokenPresent());
			assertEquals("Selrarex", token.getTokenType());
			token.makeLogin("12345678");
			token.changePin("12345678", "87654321", null);
			try {
				token.getList("12345678");
				fail("old PIN accepted");
			} catch (PKNetException e) {
				assertEquals(787, e.getErrorCode());
			}
			Credential[] list = token.getList("87654321");
			assertEquals(1, list.length);
			assertEquals("ROSSI MARIO", list[0].getCommonName());
			assertEquals("C=IT,O=Test,SURNAME=ROSSI,GIVENNAME=MARIO,SERIALNUMBER=IT:RSSMRA80A01H501U,CN=ROSSI MARIO",
					list[0].getIssuedToDN());
			assertEquals(2, list[0].getCertificateChain().length); // up to the CA on the token

			byte[] data = "atto da firmare".getBytes();
			Signature signer = Signature.getInstance("SHA256withRSA");
			signer.initSign(list[0].getPrivateKey());
			signer.update(data);
			byte[] sig = signer.sign();
			assertEquals("Selrarex", signer.getProvider().getName());
			Signature verifier = Signature.getInstance("SHA256withRSA");
			verifier.initVerify(list[0].getCertificate().getPublicKey());
			verifier.update(data);
			assertTrue(verifier.verify(sig));
		} finally {
			PKNet.Finalize();
			gui.setBoolean(null, false);
			PKNet.bypassed = bypassed;
		}
	}
}
