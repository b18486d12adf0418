// Small replacement for the unavailable vendor class, backed by the JDK.
package iaik.tsa;

/** Handles a received time-stamp request and returns the response. */
public interface TsaHook {

  /** @return the encoded response to the encoded request in incomingData */
  Object execute(Object incomingData, boolean secondScenario)
      throws IllegalArgumentException, TsaCodingException;
}
