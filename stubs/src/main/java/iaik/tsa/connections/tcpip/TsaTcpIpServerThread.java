// Small replacement for the unavailable vendor class, backed by the JDK.
package iaik.tsa.connections.tcpip;

import java.io.IOException;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import iaik.tsa.TsaException;
import iaik.tsa.TsaHook;
import iaik.tsa.connections.TsaFormatException;

/** Answers one TCP connection: reads a request, has the hook process it, writes the response back. */
public class TsaTcpIpServerThread implements Runnable, TsaTcpIpConstants {

  private final Socket socket;
  private final int timeout;
  private final TsaHook hook;

  public TsaTcpIpServerThread(Socket socket, int timeout, TsaHook hook) {
    this.socket = socket;
    this.timeout = timeout;
    this.hook = hook;
  }

  public void run() {
    try (Socket s = socket) {
      s.setSoTimeout(timeout);
      try {
        byte[] message = TsaTcpIpConstants.readMessage(s.getInputStream());
        if (message[0] != TSA_MSG) {
          throw new TsaFormatException("unexpected message type " + message[0]);
        }
        byte[] response = (byte[]) hook.execute(Arrays.copyOfRange(message, 1, message.length), true);
        TsaTcpIpConstants.writeMessage(s.getOutputStream(), FINAL_MSG_REP, response);
      } catch (TsaException | RuntimeException e) {
        TsaTcpIpConstants.writeMessage(s.getOutputStream(), ERROR_MSG_REP,
            String.valueOf(e).getBytes(StandardCharsets.UTF_8));
      }
    } catch (IOException e) {
      System.err.println("time-stamp connection failed: " + e);
    }
  }
}
