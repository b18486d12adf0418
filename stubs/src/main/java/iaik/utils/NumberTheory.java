// Small replacement for the unavailable vendor class, backed by the JDK.
package iaik.utils;

import java.math.BigInteger;

public final class NumberTheory {

  public static final BigInteger ZERO = BigInteger.ZERO;
  public static final BigInteger ONE = BigInteger.ONE;
  public static final BigInteger TWO = BigInteger.TWO;

  private NumberTheory() {
  }

  /** Miller-Rabin (and Lucas) test with an error chance below 2^-100. */
  public static boolean isProbablePrime(BigInteger n) {
    return n.isProbablePrime(100);
  }
}
