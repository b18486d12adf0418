// Small replacement for the unavailable vendor class, backed by the JDK.
package iaik.tsa.connections;

import java.io.IOException;

/** Client side of a transport for time-stamp requests. */
public abstract class TsaClientConnection {

  /** Sends the encoded request and returns the encoded response. */
  public abstract byte[] sendAndReceiveData(byte[] data) throws TsaFormatException, IOException;
}
