package iaik.security.dh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.math.BigInteger;
import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.SecureRandom;

import javax.crypto.spec.DHGenParameterSpec;

import org.junit.Test;

/**
 * No code registers the generator with a provider, so it is driven through its SPI. Its own
 * createParameters looks up AlgorithmParameters by masked (blank) names, so the test captures
 * the group it is handed there.
 */
public class DHParameterGeneratorTest {

  private BigInteger p, g, q;
  private int exponentSize;

  private final DHParameterGenerator generator = new DHParameterGenerator() {
    @Override
    AlgorithmParameters createParameters(BigInteger p, BigInteger g, BigInteger q, BigInteger j,
        byte[] seed, int counter, int exponentSize) {
      DHParameterGeneratorTest.this.p = p;
      DHParameterGeneratorTest.this.g = g;
      DHParameterGeneratorTest.this.q = q;
      DHParameterGeneratorTest.this.exponentSize = exponentSize;
      return null;
    }
  };

  @Test
  public void generatesPrimeGroupWithSubgroupOfOrderQ() throws Exception {
    generator.engineInit(new DHGenParameterSpec(512, 160), new SecureRandom());
    generator.engineGenerateParameters();
    assertEquals(512, p.bitLength());
    assertEquals(160, q.bitLength());
    assertEquals(160, exponentSize);
    assertTrue(p.isProbablePrime(64) && q.isProbablePrime(64));
    assertEquals(BigInteger.ONE, p.mod(q.shiftLeft(1)));
    assertTrue(g.compareTo(BigInteger.ONE) > 0 && g.compareTo(p) < 0);
    assertEquals(BigInteger.ONE, g.modPow(q, p));
  }

  @Test
  public void rejectsTooSmallPrimeAndExponentAbovePrime() {
    try {
      generator.engineInit(256, new SecureRandom());
      fail("prime size 256 accepted");
    } catch (IllegalArgumentException expected) {
    }
    try {
      generator.engineInit(new DHGenParameterSpec(512, 600), new SecureRandom());
      fail("exponent size above prime size accepted");
    } catch (InvalidAlgorithmParameterException expected) {
    }
  }
}
