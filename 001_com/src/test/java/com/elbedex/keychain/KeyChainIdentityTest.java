package com.elbedex.keychain;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.Signature;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.interfaces.RSAPublicKey;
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

        byte[] der = ids[0].getAttribute(KeyChainIdentity.ATTRIBUTE_CERTIFICATE);
        assertArrayEquals(cert.getEncoded(), der);
        Signature rsa = Signature.getInstance("SHA256withRSA");
        rsa.initVerify(CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(der)));
        rsa.update(data);
        assertTrue(rsa.verify(sig));
        RSAPublicKey pub = (RSAPublicKey) kp.getPublic();
        assertArrayEquals(MessageDigest.getInstance("SHA-1").digest(
                new org.bouncycastle.asn1.pkcs.RSAPublicKey(pub.getModulus(), pub.getPublicExponent()).getEncoded()),
                ids[0].getAttribute(KeyChainIdentity.ATTRIBUTE_PRIVKEY_HASH));
        try {
            ids[0].getAttribute(0);
            fail("unknown attribute read");
        } catch (KeyChainException e) {
            assertEquals(KeyChainException.CKR_ATTRIBUTE_TYPE_INVALID, e.getKeyChainError());
        }
        ids[0].Lock();
        ids[0].Release();
        try {
            ids[0].Lock();
            fail("released identity locked");
        } catch (KeyChainException e) {
            assertEquals(KeyChainException.CKR_KEY_HANDLE_INVALID, e.getKeyChainError());
        }
        try {
            kc.getIdentity("nobody");
            fail("unknown alias found");
        } catch (KeyChainException e) {
            assertEquals(KeyChainException.CKR_KEY_HANDLE_INVALID, e.getKeyChainError());
        }
    }
}
