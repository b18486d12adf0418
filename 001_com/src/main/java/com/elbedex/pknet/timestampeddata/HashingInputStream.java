/*
 * Wraps an input stream so that each byte read through it is also fed into the configured message
 * digests, letting a caller hash data while consuming it. initDigests or initDigest must be called
 * before reading for the bytes to be counted; both pick digests by algorithm code through
 * TimeStampedData and may first feed in the DER encoding of the metadata. Reads return the
 * source's data unchanged, and getHashValue later finds the digest whose algorithm name matches
 * and finishes it.
 */
package com.elbedex.pknet.timestampeddata;

import com.elbedex.pknet.PKNetException;

import iaik.asn1.DerCoder;
import iaik.asn1.structures.AlgorithmID;

import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

class HashingInputStream extends InputStream {

    protected InputStream source;
    /**
     * Null means no hashing, so reads then pass straight through.
     */
    protected MessageDigest[] digests = null;

    private static final String[] _strings;

    static {
        // Text pieces that are joined with algorithm names in the exceptions thrown below, decoded
        // once when the class loads.
        _strings = new String[] { decodeString(""), decodeString(""), decodeString("") };
    }

    // Strings are stored XOR-ed with a repeating five-character key.
    private static String decodeString(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            // The position modulo 5 picks the key, so index 7 uses the key at position 2, which is
            // 107.
            switch (i % 5) {
                case 0:
                    key = 54;
                    break;
                case 1:
                    key = 87;
                    break;
                case 2:
                    key = 107;
                    break;
                case 3:
                    key = 113;
                    break;
                default:
                    key = 111;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

    HashingInputStream(InputStream source) {
        this.source = source;        
    }

    /**
     * Replaces any earlier digest set, and a null or empty array turns hashing off. The metadata
     * is hashed only when it reports hash protection.
     */
    void initDigests(int[] algorithms, MetaData meta) throws PKNetException {        
        if (algorithms == null || algorithms.length == 0) {
            digests = null;
        } else {
            AlgorithmID algorithm = null;
            digests = new MessageDigest[algorithms.length];
            for (int i = 0; i < algorithms.length; i++) {
                try {
                    algorithm = TimeStampedData.getDigestAlgorithmID(algorithms[i]);
                    digests[i] = algorithm.getMessageDigestInstance();
                } catch (NoSuchAlgorithmException e) {                    
                    throw new PKNetException(276, _strings[2] + algorithm.getName());
                }
            }
            // The metadata's DER encoding goes in before any stream bytes, so it is part of every
            // resulting hash.
            if (meta != null && meta.isHashProtected()) {                
                for (int i = 0; i < digests.length; i++) {
                    digests[i].update(DerCoder.encode(meta.toASN1Object()));                    
                }
            }
        }
    }

    /**
     * Unlike initDigests, this feeds in the metadata whenever it is non-null, without checking
     * isHashProtected.
     */
    void initDigest(int algorithm, MetaData meta) throws PKNetException {        
        AlgorithmID algId = null;
        digests = new MessageDigest[1];
        try {
            algId = TimeStampedData.getDigestAlgorithmID(algorithm);
            digests[0] = algId.getMessageDigestInstance();
        } catch (NoSuchAlgorithmException e) {        
            throw new PKNetException(276, _strings[2] + algId.getName());
        }
        if (meta != null) {
            digests[0].update(DerCoder.encode(meta.toASN1Object()));
        }
    }

    public int read() throws IOException {
        int b = source.read();
        // b is -1 at end of stream, and that value must not be hashed.
        for (int i = 0; digests != null && b >= 0 && i < digests.length; i++) {
            digests[i].update((byte) b);            
        }
        return b;
    }

    public int read(byte[] buf) throws IOException {
        int ret = source.read(buf);
        // Only the ret bytes actually read are hashed, so a result of -1 or 0 adds nothing.
        for (int i = 0; digests != null && ret > 0 && i < digests.length; i++) {
            digests[i].update(buf, 0, ret);            
        }
        return ret;
    }

    public int read(byte[] buf, int offset, int len) throws IOException {
        int ret = source.read(buf, offset, len);
        for (int i = 0; digests != null && ret > 0 && i < digests.length; i++) {
            // Hashing starts at offset, where the source wrote its bytes, not at the start of buf.
            digests[i].update(buf, offset, ret);            
        }
        return ret;
    }
    
    /**
     * Takes the first digest whose algorithm name equals the given name exactly, since compareTo
     * is case-sensitive. digest() finishes and resets that digest, so a second call covers only
     * bytes read after the first call.
     */
    public byte[] getHashValue(AlgorithmID algorithm) throws PKNetException {
        MessageDigest digest = null;
        
        for (int i = 0; digests != null && i < digests.length; i++) {        
            if (!(digests[i].getAlgorithm().compareTo(algorithm.getName()) == 0)) {
                continue;
            }
            digest = digests[i]; 
            break;
        }
        
        // Also reached when no digests were set up.
        if (digest == null) {
            throw new PKNetException(276, _strings[1] + algorithm.getName() + _strings[0]);
        }
        
        return digest.digest();

    }

}
