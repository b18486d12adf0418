// Small replacement for the unavailable vendor class, backed by the JDK.
package iaik.tsa.connections.tcpip;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import iaik.tsa.connections.TsaFormatException;

/** The TCP framing of RFC 3161, 3.3: length (4 bytes, counting flag and value), flag byte, value. */
public interface TsaTcpIpConstants {

  int TSA_MSG = 0;
  int FINAL_MSG_REP = 5;
  int ERROR_MSG_REP = 6;
  int MAX_MESSAGE_LENGTH = 100000;

  static void writeMessage(OutputStream out, int flag, byte[] value) throws IOException {
    DataOutputStream data = new DataOutputStream(out);
    data.writeInt(value.length + 1);
    data.writeByte(flag);
    data.write(value);
    data.flush();
  }

  /** @return the flag byte followed by the value */
  static byte[] readMessage(InputStream in) throws IOException, TsaFormatException {
    DataInputStream data = new DataInputStream(in);
    int length = data.readInt();
    if (length < 1 || length > MAX_MESSAGE_LENGTH) {
      throw new TsaFormatException("bad message length " + length);
    }
    byte[] message = new byte[length];
    data.readFully(message);
    return message;
  }
}
