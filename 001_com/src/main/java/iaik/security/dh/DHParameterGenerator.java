/*
 * Generates Diffie-Hellman domain parameters through the JCA parameter-generator interface: a
 * prime q of the exponent size, a prime p of the prime size with p − 1 a multiple of 2q, and a
 * generator g of the order-q subgroup. Either engineInit overload stores the sizes and random
 * source and validates them through checkSizes. engineGenerateParameters hashes a random seed with
 * SHA to build q, then hashes later seed values for p candidates, and passes p and g to
 * createParameters, which wraps them in an AlgorithmParameters object.
 */
package iaik.security.dh;

import iaik.security.md.SHA;
import iaik.security.random.SecRandom;
import iaik.utils.NumberTheory;

import java.math.BigInteger;
import java.security.AlgorithmParameterGeneratorSpi;
import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidParameterSpecException;

import javax.crypto.spec.DHGenParameterSpec;
import javax.crypto.spec.DHParameterSpec;

public class DHParameterGenerator extends AlgorithmParameterGeneratorSpi {
    /**
     * Used as-is when neither engineInit overload is called before generation.
     */
    private int primeSize = 1024;
    /**
     * Set to 300 by the constructor; a non-positive value means unspecified, which makes
     * generation use 300 bits and createParameters omit the exponent length.
     */
    private int exponentSize;
    /**
     * Stays null until an engineInit call, and engineGenerateParameters then falls back to
     * SecRandom.getDefault().
     */
    private SecureRandom random;
    /**
     * Filled once at class load; entries 0 to 3 are exception messages and entries 4 and 5 are the
     * algorithm and provider names passed to AlgorithmParameters.getInstance.
     */
    private static final String[] strings;

    static {
        strings = new String[] {
            decode(""), decode(""), decode(""), decode(""), decode(""), decode("")
        };
    }

    /**
     * XORs each char with one of five fixed keys picked by its position modulo 5 and interns the
     * result, so applying it twice gives back the input.
     */
    private static String decode(final String s) {
        final char[] chars = s.toCharArray();
        for (int i = 0; i < chars.length; ++i) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 90;
                    break;
                case 1:
                    key = 84;
                    break;
                case 2:
                    key = 10;
                    break;
                case 3:
                    key = 13;
                    break;
                default:
                    key = 108;
                    break;
            }
            chars[i] = (char)(chars[i] ^ key);
        }
        return new String(chars).intern();
    }

    @Override
    protected void engineInit(final AlgorithmParameterSpec params, final SecureRandom random) throws InvalidAlgorithmParameterException {
        // Assigned before the type check, so a call that throws still replaces the random source.
        this.random = random;
        if (!(params instanceof DHGenParameterSpec)) {
            throw new InvalidAlgorithmParameterException(strings[2]);
        }
        this.primeSize = ((DHGenParameterSpec)params).getPrimeSize();
        this.exponentSize = ((DHGenParameterSpec)params).getExponentSize();
        // This case throws a checked exception, while checkSizes reports bad sizes with an
        // unchecked IllegalArgumentException.
        if (this.exponentSize > this.primeSize) {
            throw new InvalidAlgorithmParameterException(strings[3]);
        }
        this.checkSizes();
    }

    @Override
    protected void engineInit(final int primeSize, final SecureRandom random) {
        this.random = random;
        this.primeSize = primeSize;
        this.exponentSize = -1;
        this.checkSizes();
    }

    @Override
    protected AlgorithmParameters engineGenerateParameters() {
        if (this.random == null) {
            this.random = SecRandom.getDefault();
        }
        final int primeSize = this.primeSize;
        int exponentSize = this.exponentSize;
        if (exponentSize <= 0) {
            exponentSize = 300;
        }
        // number of 160-bit SHA blocks needed for q and p
        final int qBlocks = (exponentSize + 159) / 160;
        // For 300 and 1024 bits this gives 2 and 7 blocks, that is 320 and 1120 hash bits, each at
        // least the target size.
        final int pBlocks = (primeSize + 159) / 160;
        // 1024 bits gives 1 and 2048 gives 2, so the p search is capped at 4096 and 8192 attempts.
        final int kiloBits = (primeSize + 1023) / 1024;
        final BigInteger qModulus = NumberTheory.TWO.pow(exponentSize);
        final BigInteger pModulus = NumberTheory.TWO.pow(primeSize);
        final BigInteger pLowerBound = NumberTheory.TWO.pow(primeSize - 1);
        // 300 bits needs (300 + 7) / 8 = 38 bytes.
        final byte[] seed = new byte[(exponentSize + 7) / 8];
        final MessageDigest sha = new SHA();
        final byte[] qBytes = new byte[20 * qBlocks];
        while (true) {
            this.random.nextBytes(seed);
            final byte[] seed1 = seed.clone();
            // seed2 is advanced qBlocks steps below, so each q block XORs SHA(seed + i) with
            // SHA(seed + qBlocks + i).
            final byte[] seed2 = seed.clone();
            for (int i = 0; i < qBlocks; ++i) {
                increment(seed2);
            }
            for (int i = 0; i < qBlocks; ++i) {
                final byte[] digest = sha.digest(seed1);
                final byte[] digest2 = sha.digest(seed2);
                increment(seed1);
                increment(seed2);
                final int offset = i * 20;
                for (int j = 0; j < 20; ++j) {
                    qBytes[offset + j] = (byte)(digest[j] ^ digest2[j]);
                }
            }
            // Reducing modulo 2^exponentSize and setting the lowest and top bits makes q odd with
            // exactly exponentSize bits.
            final BigInteger q = new BigInteger(1, qBytes).mod(qModulus).setBit(0).setBit(exponentSize - 1);
            if (!NumberTheory.isProbablePrime(q)) {
                continue;
            }
            int counter = 0;
            final BigInteger seedValue = new BigInteger(1, seed);
            final BigInteger qBlockCount = BigInteger.valueOf(qBlocks);
            // The p hashes start at seed + 2·qBlocks, past the seed values already used for q.
            final BigInteger startOffset = qBlockCount.add(qBlockCount);
            final BigInteger pBlockCount = BigInteger.valueOf(pBlocks);
            BigInteger offset = NumberTheory.ZERO;
            final byte[] pBytes = new byte[20 * pBlocks];
            while (true) {
                // Each attempt hashes pBlocks consecutive values, and offset then grows by
                // pBlocks, so no value is hashed twice for one seed.
                final byte[] bytes = seedValue.add(startOffset).add(offset).toByteArray();
                for (int k = 0; k < pBlocks; ++k) {
                    final byte[] digest = sha.digest(bytes);
                    increment(bytes);
                    final int position = k * 20;
                    for (int l = 0; l < 20; ++l) {
                        pBytes[position + l] = digest[l];
                    }
                }
                final BigInteger x = new BigInteger(1, pBytes).mod(pModulus).setBit(primeSize - 1);
                // p = x - (x mod 2q) + 1, so that p - 1 is a multiple of 2q
                final BigInteger p = x.subtract(x.mod(q.add(q))).add(NumberTheory.ONE);
                // Subtracting x mod 2q can take p below 2^(primeSize−1), which would drop its top
                // bit.
                if (p.compareTo(pLowerBound) > 0 && NumberTheory.isProbablePrime(p)) {
                    final BigInteger j = p.subtract(NumberTheory.ONE).divide(q);
                    BigInteger g;
                    do {
                        // Each candidate is h^j mod p with h in [1, p−1], and the four extra
                        // random bits lower the bias of the reduction; since g^q = h^(p−1) = 1 mod
                        // p and q is prime, any g other than 1 has order q.
                        g = new BigInteger(primeSize + 4, this.random).mod(p.subtract(NumberTheory.ONE)).add(NumberTheory.ONE).modPow(j, p);
                    } while (g.compareTo(NumberTheory.ONE) == 0);
                    try {
                        // Passes the field, not the defaulted local, so an unspecified size stays
                        // unspecified in the spec.
                        return this.createParameters(p, g, q, j, seed, counter, this.exponentSize);
                    }
                    catch (InvalidParameterSpecException ex) {
                        throw new RuntimeException(ex.toString());
                    }
                    catch (NoSuchAlgorithmException ex) {
                        throw new RuntimeException(ex.toString());
                    }
                    catch (NoSuchProviderException ex) {
                        throw new RuntimeException(ex.toString());
                    }
                }
                ++counter;
                offset = offset.add(pBlockCount);
                // After too many failed p candidates for one seed, generation stops with an
                // exception instead of drawing a new seed.
                if (counter >= 4096 * kiloBits) {
                    throw new RuntimeException(strings[1]);
                }
            }
        }
    }

    AlgorithmParameters createParameters(final BigInteger p, final BigInteger g, final BigInteger q, final BigInteger j, final byte[] seed, final int counter, final int exponentSize) throws InvalidParameterSpecException, NoSuchAlgorithmException, NoSuchProviderException {
        DHParameterSpec dhParameterSpec;
        // Zero is not negative, so a spec given zero gets a DHParameterSpec with exponent length
        // 0.
        if (exponentSize < 0) {
            dhParameterSpec = new DHParameterSpec(p, g);
        }
        else {
            dhParameterSpec = new DHParameterSpec(p, g, exponentSize);
        }
        final AlgorithmParameters parameters = AlgorithmParameters.getInstance(strings[4], strings[5]);
        parameters.init(dhParameterSpec);
        return parameters;
    }

    private void checkSizes() throws IllegalArgumentException {
        // a non-positive exponent size means "not specified"
        if (this.primeSize < 512 || (this.exponentSize > 0 && this.exponentSize < 160)) {
            throw new IllegalArgumentException(strings[0]);
        }
    }

    /**
     * Adds one to a big-endian byte array, carrying leftward: {0x00, 0xFF} becomes {0x01, 0x00},
     * and an array of all 0xFF wraps to all zeros.
     */
    private static void increment(final byte[] array) {
        for (int i = array.length; i > 0; ) {
            if (++array[--i] != 0) {
                return;
            }
        }
    }

    public DHParameterGenerator() {
        // Without an engineInit call the parameters carry a 300-bit exponent length.
        this.exponentSize = 300;
    }
}
