// Stand-in for the macOS keychain (not on this machine): holds identities (key + certificate) in a PKCS#12 file, backed by the JDK.
package macos;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Keychain {

    // the file: system property keychain.file, else ~/.keychain.p12; its password: keychain.password, else empty
    private static KeyStore open() throws Exception {
        String path = System.getProperty("keychain.file", System.getProperty("user.home") + File.separator + ".keychain.p12");
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(path)) {
            ks.load(in, password());
        }
        return ks;
    }

    private static char[] password() {
        return System.getProperty("keychain.password", "").toCharArray();
    }

    /** Aliases of the identities (entries with a private key), sorted. */
    public static List<String> identities() throws Exception {
        KeyStore ks = open();
        List<String> aliases = new ArrayList<>();
        for (String alias : Collections.list(ks.aliases()))
            if (ks.isKeyEntry(alias))
                aliases.add(alias);
        Collections.sort(aliases);
        return aliases;
    }

    /** Signs data with the identity's private key, which never leaves the keychain. */
    public static byte[] sign(String alias, String algorithm, byte[] data) throws Exception {
        Signature signature = Signature.getInstance(algorithm);
        signature.initSign((PrivateKey) open().getKey(alias, password()));
        signature.update(data);
        return signature.sign();
    }

    public static X509Certificate certificate(String alias) throws Exception {
        return (X509Certificate) open().getCertificate(alias);
    }
}
