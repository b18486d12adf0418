package com.elbedex.keychain;

import java.math.BigInteger;
import java.security.interfaces.RSAPrivateKey;

public class KeyChainIdentity implements RSAPrivateKey {

    private static final String[] strings = { decode(""), decode("") };

    // XOR-decodes an obfuscated string constant
    private static String decode(String encoded) {
        int[] key = { 57, 12, 42, 23, 71 };
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++)
            chars[i] = (char) (chars[i] ^ key[i % 5]);
        return new String(chars).intern();
    }
	
    public     KeyChainIdentity ( long h, KeyChain kc ) {
        m_hIdentity = h;
        m_pKeyChain = kc;
    }
    
    // The following operations are implemented in the native key-chain library
    public byte[]   Sign ( byte[] abData, String sDigLocator, String sAlgLocator ) throws KeyChainException { return KeyChainLib.sign(m_hIdentity, abData, sDigLocator, sAlgLocator); }

    public void     Verify ( byte[] abData, int offDat,
                                    int lenDat, byte[] abSig, int offSig, int lenSig ) throws KeyChainException { KeyChainLib.verify(m_hIdentity, abData, offDat, lenDat, abSig, offSig, lenSig); }
                                                     
    public byte[]   getAttribute ( int type ) throws KeyChainException { return KeyChainLib.getAttribute(m_hIdentity, type); }
    
    public String   getAlias () { return KeyChainLib.getAlias(m_hIdentity); }
    
    public void     Lock ()  throws KeyChainException { KeyChainLib.lock(m_hIdentity); }
    
    public void     Release () { m_hIdentity = KeyChainLib.release(); }
    
    public static final int ATTRIBUTE_PRIVKEY_HASH = 6;
    
    public static final int ATTRIBUTE_CERTIFICATE = 1 << 8;
    
    public long            m_hIdentity;
    
    public KeyChain        m_pKeyChain; 
    
    public static final long serialVersionUID = 1L;

	public String getAlgorithm() {
		return strings[0];
	}

	public BigInteger getPrivateExponent() {
		return null;
	}

	public byte[] getEncoded() {
		return null;
	}

	public String getFormat() {
		return strings[1];
	}

	public BigInteger getModulus() {
		return null;
	}
}
