package com.elbedex.keychain;

import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.cert.X509Certificate;

import javax.crypto.Cipher;

import macos.Keychain;

import org.bouncycastle.asn1.x509.DigestInfo;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;

/**
 * The key-chain wrapper library: the identity operations over the system keychain,
 * where an identity handle is its index among the keychain's identities.
 */
public class KeyChainLib {

    private static final String VERSION = "1.0";

    public static String getWrapperLibraryVersion() {
        return VERSION;
    }

    static String getAlias(long hIdentity) {
        try {
            return Keychain.identities().get((int) hIdentity);
        } catch (IndexOutOfBoundsException e) {
            throw new KeyChainException("getAlias", KeyChainException.CKR_KEY_HANDLE_INVALID, "no identity " + hIdentity);
        } catch (Exception e) {
            throw new KeyChainException("getAlias", KeyChainException.CKR_FUNCTION_FAILED, e.toString());
        }
    }

    // the certificate, DER-encoded, or the SHA-1 hash of its subjectPublicKey bits, which names the key pair
    static byte[] getAttribute(long hIdentity, int type) {
        String alias = getAlias(hIdentity);
        if (type != KeyChainIdentity.ATTRIBUTE_CERTIFICATE && type != KeyChainIdentity.ATTRIBUTE_PRIVKEY_HASH)
            throw new KeyChainException("getAttribute", KeyChainException.CKR_ATTRIBUTE_TYPE_INVALID, "attribute " + type);
        try {
            X509Certificate cert = Keychain.certificate(alias);
            if (type == KeyChainIdentity.ATTRIBUTE_CERTIFICATE)
                return cert.getEncoded();
            byte[] keyBits = SubjectPublicKeyInfo.getInstance(cert.getPublicKey().getEncoded()).getPublicKeyData().getBytes();
            return MessageDigest.getInstance("SHA-1").digest(keyBits);
        } catch (Exception e) {
            throw new KeyChainException("getAttribute", KeyChainException.CKR_FUNCTION_FAILED, e.toString());
        }
    }

    // the keychain file is opened for one call at a time, so nothing stays unlocked to drop
    static void lock(long hIdentity) {
        getAlias(hIdentity);
    }

    // ends the handle: what it returns is no identity's index
    static long release() {
        return -1;
    }

    static byte[] sign(long hIdentity, byte[] abData, String sDigLocator, String sAlgLocator) {
        String alias = getAlias(hIdentity);
        try {
            return Keychain.sign(alias, sDigLocator.replace("-", "") + "with" + sAlgLocator, abData);
        } catch (Exception e) {
            throw new KeyChainException("Sign", KeyChainException.CKR_FUNCTION_FAILED, e.toString());
        }
    }

    // the digest algorithm comes from the DigestInfo inside the PKCS#1 v1.5 signature
    static void verify(long hIdentity, byte[] abData, int offDat, int lenDat, byte[] abSig, int offSig, int lenSig) {
        String alias = getAlias(hIdentity);
        PublicKey key;
        try {
            key = Keychain.certificate(alias).getPublicKey();
        } catch (Exception e) {
            throw new KeyChainException("Verify", KeyChainException.CKR_FUNCTION_FAILED, e.toString());
        }
        boolean valid;
        try {
            Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            rsa.init(Cipher.DECRYPT_MODE, key);
            DigestInfo info = DigestInfo.getInstance(rsa.doFinal(abSig, offSig, lenSig));
            MessageDigest md = MessageDigest.getInstance(info.getAlgorithmId().getAlgorithm().getId());
            md.update(abData, offDat, lenDat);
            valid = MessageDigest.isEqual(md.digest(), info.getDigest());
        } catch (Exception e) {
            valid = false;
        }
        if (!valid)
            throw new KeyChainException("Verify", KeyChainException.CKR_SIGNATURE_INVALID, "signature of " + alias + " does not match");
    }
}
