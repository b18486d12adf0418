package iaik.tsa.connections.tcpip;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import iaik.tsa.asn1.TimeStampReq;
import iaik.tsa.request.TimeStampClientManager;
import iaik.tsa.response.TimeStampServerManager;
import iaik.tsa.time.TimeManager;
import iaik.tsa.utils.ExtendedVerification;
import iaik.tsa.utils.TsaProperties;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.ConnectException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.cert.X509Certificate;

import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.tsp.TimeStampResponse;
import org.bouncycastle.tsp.TimeStampToken;
import org.junit.BeforeClass;
import org.junit.Test;

/** Runs the TSA server (its main, with a key store from the shipped script) on a free local port. */
public class TsaTcpIpServerTest {

  private static X509Certificate tsaCertificate;
  private static TsaTcpIpClient connection;
  private static File storeFile;

  @BeforeClass
  public static void startServer() throws Exception {
    File dir = Files.createTempDirectory("tsa").toFile();
    storeFile = new File(dir, "tsa.p12");
    Process script = new ProcessBuilder("sh", "../stubs/tsa/make-keystore.sh", storeFile.getPath(), "secret")
        .inheritIO().start();
    assertEquals(0, script.waitFor());
    KeyStore store = KeyStore.getInstance("PKCS12");
    try (FileInputStream in = new FileInputStream(storeFile)) {
      store.load(in, "secret".toCharArray());
    }
    tsaCertificate = (X509Certificate) store.getCertificate("tsa");
    File properties = new File(dir, "tsa.properties");
    Files.writeString(properties.toPath(), "keystore=" + storeFile + "\npassword=secret\npolicy=1.2.3.4\n");
    int port;
    try (ServerSocket probe = new ServerSocket(0)) {
      port = probe.getLocalPort();
    }
    Thread server = new Thread(() -> {
      try {
        TsaTcpIpServer.main(new String[] {properties.getPath(), String.valueOf(port)});
      } catch (Exception e) {
        throw new IllegalStateException(e);
      }
    });
    server.setDaemon(true);
    server.start();
    for (int i = 0; ; i++) {
      try {
        new Socket("localhost", port).close();
        break;
      } catch (ConnectException e) {
        if (i == 100) {
          throw e;
        }
        Thread.sleep(100);
      }
    }
    TsaProperties.CERT_REQUEST = true;
    connection = new TsaTcpIpClient("localhost", port);
  }

  @Test
  public void grantsTokenSignedByTheTsa() throws Exception {
    TimeStampClientManager client = new TimeStampClientManager();
    byte[] data = "data to stamp".getBytes("UTF-8");
    TimeStampReq request = client.generateTimeStampReq(data);
    byte[] response = client.signTimeStampReq(request, connection);

    client.verifyTimeStampResp(client.decodeTimeStampResp(response), request, new ExtendedVerification());
    TimeStampToken token = new TimeStampResponse(response).getTimeStampToken();
    token.validate(new JcaSimpleSignerInfoVerifierBuilder().build(tsaCertificate));
    assertArrayEquals(MessageDigest.getInstance("SHA-256").digest(data),
        token.getTimeStampInfo().getMessageImprintDigest());
    assertEquals(request.getNonce(), token.getTimeStampInfo().getNonce());
  }

  @Test
  public void rejectsMalformedRequest() throws Exception {
    byte[] notARequest = {0x30, 0x03, 0x02, 0x01, 0x05};
    TimeStampResponse response = new TimeStampResponse(connection.sendAndReceiveData(notARequest));
    assertEquals(2, response.getStatus());
    assertNull(response.getTimeStampToken());
  }

  // a failed accept leaves the server listening, and stopServer ends the loop waiting in accept
  @Test
  public void servesAfterAFailedAcceptAndStops() throws Exception {
    TimeStampServerManager manager = new TimeStampServerManager(storeFile.getPath(), "secret", new TimeManager(),
        new ExtendedVerification());
    TsaTcpIpServer server = new TsaTcpIpServer(0) {
      {
        requestHandler = manager;
      }
    };
    server.serverSocket.close();
    server.serverSocket = new ServerSocket(0) {
      boolean failed;

      public Socket accept() throws IOException {
        if (!failed) {
          failed = true;
          throw new IOException("no connection");
        }
        return super.accept();
      }
    };
    Thread loop = new Thread(server::startServer);
    loop.setDaemon(true);
    loop.start();

    TimeStampClientManager client = new TimeStampClientManager();
    TimeStampReq request = client.generateTimeStampReq("data".getBytes("UTF-8"));
    TsaTcpIpClient local = new TsaTcpIpClient("localhost", server.serverSocket.getLocalPort());
    client.verifyTimeStampResp(client.decodeTimeStampResp(client.signTimeStampReq(request, local)), request,
        new ExtendedVerification());

    server.stopServer();
    loop.join(5000);
    assertFalse(loop.isAlive());
  }
}
