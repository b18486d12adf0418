package com.elbedex.keychain;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.util.Date;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.Test;

public class KeyChainIdentityTest {

    @Test
    public void signsAndVerifiesWithKeychainIdentity() throws Exception {
        KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
        kpg.initialize(2048);
        KeyPair kp = kpg.generateKeyPair();
        X500Name name = new X500Name("CN=Signer");
        Certificate cert = new JcaX509CertificateConverter().getCertificate(new JcaX509v3CertificateBuilder(name, BigInteger.ONE,
                new Date(), new Date(System.currentTimeMillis() + 86400000L), name, kp.getPublic())
                .build(new JcaContentSignerBuilder("SHA256withRSA").build(kp.getPrivate())));
        KeyStore ks = KeyStore.getInstance("PKCS12");
        ks.load(null, null);
        ks.setKeyEntry("signer", kp.getPrivate(), "pw".toCharArray(), new Certificate[] { cert });
        File file = File.createTempFile("keychain", ".p12");
        file.deleteOnExit();
        try (OutputStream out = new FileOutputStream(file)) {
            ks.store(out, "pw".toCharArray());
        }
        System.setProperty("keychain.file", file.getPath());
        System.setProperty("keychain.password", "pw");

        KeyChain kc = new KeyChain();
        KeyChainIdentity[] ids = kc.getIdentities();
        assertEquals(1, ids.length);
        assertEquals("signer", ids[0].getAlias());

        byte[] data = "data to sign".getBytes("UTF-8");
        byte[] sig = ids[0].Sign(data, "SHA-256", "RSA");
        ids[0].Verify(data, 0, data.length, sig, 0, sig.length);
        try {
            ids[0].Verify(data, 1, data.length - 1, sig, 0, sig.length);
            fail("altered data verified");
        } catch (KeyChainException e) {
            assertEquals(KeyChainException.CKR_SIGNATURE_INVALID, e.getKeyChainError());
        }
        try {
            kc.getIdentity("nobody");
            fail("unknown alias found");
        } catch (KeyChainException e) {
            assertEquals(KeyChainException.CKR_KEY_HANDLE_INVALID, e.getKeyChainError());
        }
    }
}
