package iaik.tsa.connections.tcpip;

import iaik.asn1.structures.AlgorithmID;
import iaik.tsa.connections.TsaServerConnection;
import iaik.tsa.response.TimeStampServerManager;
import iaik.tsa.time.TimeManager;
import iaik.tsa.utils.ExtendedVerification;
import iaik.tsa.utils.Reporter;
import iaik.tsa.utils.TsaProperties;

import java.io.FileInputStream;
import java.io.IOException;
import java.net.ServerSocket;
import java.security.Security;
import java.util.Properties;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

/**
 * This class implements the TCP/IP server side for the reception of the
 * TimeStampReq messages.
 */
public class TsaTcpIpServer extends TsaServerConnection implements
        TsaTcpIpConstants {

    /**
     * Indicates whether the server loop is running or not.
     */
    protected volatile boolean running = false;

    /**
     * The server socket used to listen for a connection from a client side.
     */
    protected ServerSocket serverSocket = null;

    /**
     * The port used for the TCP/IP connection.
     */
    protected int port = 318;

    /**
     * Constructor for the TsaTcpIpServer class. The default port used is 318.
     * It makes the initial binding of the socket that will be used.
     *
     * @exception IOException if the server socket cannot be bound.
     */
    public TsaTcpIpServer() throws IOException {
        super();
        bindServerSocket();
    }

    /**
     * Constructor for the TsaTcpIpServer class. It makes the initial binding
     * of the socket that will be used. The port number used is the one passed
     * in as the parameter.
     *
     * @param portNumber the port number used for the TCP/IP connection.
     * @throws java.io.IOException if the server socket cannot be bound.
     */
    public TsaTcpIpServer(int portNumber) throws IOException {
        super();
        this.port = portNumber;
        bindServerSocket();
    }

    /**
     * Stops this server, closing the server socket so that a waiting accept returns.
     */
    public void stopServer() {
        running = false;
        try {
            serverSocket.close();
        } catch (IOException e) {
            Reporter.printScreen(strings[0] + e.toString(), Reporter.WRITE_TO_DISC, Reporter.WRITE_DATE, Reporter.NO_DEBUG);
        }
    }

    /**
     * Main server loop. Calls the receiveAndSendData(). This method exits
     * when stopServer() is called.
     */
    public void startServer() {
        // set the flag in order the server can continue listening.
        running = true;

        for (; ;) {
            try {
                // receive and schedule to execute the incoming data.
                receiveAndSendData();
            } catch (IOException e) {
                Reporter.printScreen(strings[0] + e.toString(), true, true,
                        0);
            }

            if (!running) {
                break;
            }
        } // end forever loop.
    }

    /**
     * Waits at the server socket listening for an incoming connection and
     * hands the accepted connection to a new TsaTcpIpServerThread that
     * processes it. On an I/O error the error is rethrown, and the server
     * socket is closed if the server has been stopped.
     *
     * @throws java.io.IOException if accepting the connection fails.
     */
    public void receiveAndSendData() throws IOException {
        try {
            // This call will make the thread to wait.
            Reporter
                    .printScreen(strings[2]
                            + serverSocket.getLocalPort(), true, true,
                            0);

            // create the thread to do the work.
            Thread processingThread = new Thread(new TsaTcpIpServerThread(
                    serverSocket.accept(), TsaProperties.MAX_TIME_OUT, requestHandler));

            // start processing in another thread.
            processingThread.start();
        } catch (IOException e) {
            if (!running) {
                serverSocket.close();
            }
            throw e;
        } catch (Exception e) {
            Reporter.printScreen(strings[0] + e, Reporter.WRITE_TO_DISC, Reporter.WRITE_DATE, Reporter.NO_DEBUG);
        }
    }

    /**
     * Makes the binding of the server socket using the port number passed in
     * as a parameter at the constructor.
     *
     * @throws java.io.IOException if the server socket cannot be bound.
     */
    protected void bindServerSocket() throws IOException {
        Reporter.printScreen(strings[1], Reporter.WRITE_TO_DISC, Reporter.WRITE_DATE, Reporter.NO_DEBUG);

        serverSocket = new ServerSocket(port);
    }

    /**
     * Starts a TSA answering on TCP: arguments are a properties file (keys
     * keystore, password, policy, port) and optionally the port.
     *
     * @param args the properties file name and optionally the port.
     * @throws Exception if the key store cannot be read or the port bound.
     */
    public static void main(String[] args) throws Exception {
        Properties properties = new Properties();
        try (FileInputStream in = new FileInputStream(args[0])) {
            properties.load(in);
        }
        Security.addProvider(new BouncyCastleProvider());
        TsaProperties.DEFAULT_PROVIDER = "BC";
        TsaProperties.DEFAULT_ALGORITHM = AlgorithmID.sha256;
        TsaProperties.SERVER_POLICY_ID = properties.getProperty("policy");
        TimeStampServerManager manager = new TimeStampServerManager(
                properties.getProperty("keystore"), properties.getProperty("password"),
                new TimeManager(), new ExtendedVerification());
        TsaTcpIpServer server = new TsaTcpIpServer(Integer.parseInt(
                args.length > 1 ? args[1] : properties.getProperty("port", "318")));
        server.requestHandler = manager;
        server.startServer();
    }

    private static final String strings[] = {decodeString(""),
            decodeString(""), decodeString("")};

    // XORs each character with a repeating five-value key.
    private static String decodeString(String s) {
        char[] chars = s.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 22;
                    break;
                case 1:
                    key = 101;
                    break;
                case 2:
                    key = 20;
                    break;
                case 3:
                    key = 88;
                    break;
                default:
                    key = 112;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }
}
