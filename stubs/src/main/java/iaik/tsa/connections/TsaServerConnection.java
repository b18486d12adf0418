// Small replacement for the unavailable vendor class, backed by the JDK.
package iaik.tsa.connections;

import iaik.tsa.TsaHook;

/** Server side of a transport for time-stamp requests. */
public abstract class TsaServerConnection {

  /** Turns each received request into the response to send back. */
  protected TsaHook requestHandler;
}
