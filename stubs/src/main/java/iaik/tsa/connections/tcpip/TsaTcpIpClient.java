// Small replacement for the unavailable vendor class, backed by the JDK.
package iaik.tsa.connections.tcpip;

import java.io.IOException;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import iaik.tsa.connections.TsaClientConnection;
import iaik.tsa.connections.TsaFormatException;

/** Sends a time-stamp request to a TSA over TCP (RFC 3161, 3.3). */
public class TsaTcpIpClient extends TsaClientConnection implements TsaTcpIpConstants {

  private final String host;
  private final int port;

  public TsaTcpIpClient(String host, int port) {
    this.host = host;
    this.port = port;
  }

  public byte[] sendAndReceiveData(byte[] data) throws TsaFormatException, IOException {
    try (Socket socket = new Socket(host, port)) {
      TsaTcpIpConstants.writeMessage(socket.getOutputStream(), TSA_MSG, data);
      byte[] message = TsaTcpIpConstants.readMessage(socket.getInputStream());
      byte[] value = Arrays.copyOfRange(message, 1, message.length);
      if (message[0] != FINAL_MSG_REP) {
        throw new TsaFormatException("TSA error " + message[0] + ": " + new String(value, StandardCharsets.UTF_8));
      }
      return value;
    }
  }
}
