package iaik.tsa.request;

import iaik.asn1.CodingException;
import iaik.asn1.DerCoder;
import iaik.asn1.ObjectID;
import iaik.asn1.structures.AlgorithmID;
import iaik.security.provider.IAIK;
import iaik.tsa.Reminder;
import iaik.tsa.TsaException;
import iaik.tsa.TsaParseException;
import iaik.tsa.TsaTokenCompromiseException;
import iaik.tsa.TsaUnacceptedExtensionsException;
import iaik.tsa.TsaUnacceptedPolicyException;
import iaik.tsa.asn1.MessageImprint;
import iaik.tsa.asn1.TimeStampReq;
import iaik.tsa.asn1.TimeStampResp;
import iaik.tsa.connections.TsaClientConnection;
import iaik.tsa.connections.TsaFormatException;
import iaik.tsa.utils.ExtendedVerification;
import iaik.tsa.utils.Reporter;
import iaik.tsa.utils.TsaProperties;
import iaik.tsa.utils.TsaUtil;

import java.io.IOException;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SecureRandom;
import java.util.Random;

/**
 * This client class will perform a request for a timestamp.
 */
public class TimeStampClientManager {

    /**
     * Static initializer.
     */
    static {
        try {
            new Reminder();
        } catch (Throwable t) {
            t.printStackTrace();
            System.err.println(xorCharsToString(xorStringToChars("")));
            System.exit(1);
        }
    }


    /**
     * The class is already initialized
     */
    protected static boolean initialized = false;

    /**
     * The random which use in nonce generation
     */
    protected Random random = null;

    /**
     * Verifies the timeStampResp for the specified request by using the specified verifier.
     *
     * @param timeStampResp the the TimeStampResp object received from the
     *                      TimeStampClientApp request.
     * @param timeStampReq  the TimeStampReq object used for the request.
     * @param verifier      the Verifier object to use
     * @throws TsaUnacceptedExtensionsException if the received time-stamp response contains unaccepted extensions.
     * @throws TsaUnacceptedPolicyException     if the returned policy does not match the requested one.
     * @throws TsaTokenCompromiseException      if the private key of the TSA has been compromised at the time
     *                                          of returning the time-stamp response.
     * @throws TsaException                     On any processing error.
     */
    public void verifyTimeStampResp(TimeStampResp timeStampResp,
                                    TimeStampReq timeStampReq, ExtendedVerification verifier)
            throws TsaUnacceptedExtensionsException,
            TsaUnacceptedPolicyException, TsaTokenCompromiseException,
            TsaException {

        Reporter.printScreen(strings[15], Reporter.WRITE_TO_DISC, Reporter.WRITE_DATE, Reporter.FULL_DEBUG);

        TsaUtil.verifyTimeStampResp(timeStampResp, timeStampReq, verifier);
    }

    /**
     * This method is the client side. Sends the encoded TimeStampReq over the
     * given client connection and returns the encoded data received back.
     *
     * @param timeStampReq        the request that has to be parsed and processed by the server side.
     * @param tsaClientConnection the connection used for the transmission of the data.
     * @return the data that was returned as a response.
     * @throws iaik.tsa.connections.TsaFormatException thrown if there is a wrong
     *                                                 format of the response.
     * @throws java.io.IOException                     any transmission exceptions will be thrown at this point.
     */
    public byte[] signTimeStampReq(TimeStampReq timeStampReq,
                                   TsaClientConnection tsaClientConnection) throws TsaFormatException,
            IOException {
        // send it to the server and get back the encoded data.
        byte response[] = tsaClientConnection.sendAndReceiveData(timeStampReq.getEncoded());

        System.out.println(strings[1]);

        // return the response back.
        return response;
    }

    /**
     * This method creates a MessageImprint object from a data buffer and a hash algorithm.
     *
     * @param digestAlgorithmId the AlgorithmID of the digest algorithm used for the MessageImprint
     * @param message           the message buffer used for the creation of the MessageImprint object.
     * @throws java.security.NoSuchAlgorithmException  if the hash algorithm is not available
     * @throws java.security.NoSuchProviderException   if the specified provider is not available
     * @return MessageImprint the created MessageImprint
     */
    protected MessageImprint createMessageImprint(AlgorithmID digestAlgorithmId, byte[] message) throws NoSuchAlgorithmException, NoSuchProviderException {

        Reporter.printScreen(strings[13], Reporter.WRITE_TO_DISC, Reporter.WRITE_DATE, Reporter.FULL_DEBUG);

        MessageDigest messageDigest = MessageDigest.getInstance(digestAlgorithmId.getName(), TsaProperties.DEFAULT_PROVIDER);

        Reporter.printScreen(strings[12], Reporter.WRITE_TO_DISC, Reporter.WRITE_DATE, Reporter.FULL_DEBUG);
        byte[] hashedMessage = messageDigest.digest(message);


        Reporter.printScreen(strings[14], Reporter.WRITE_TO_DISC, Reporter.WRITE_DATE, Reporter.FULL_DEBUG);
        return new MessageImprint(digestAlgorithmId, hashedMessage);

    }

    /**
     * Creates a TimeStampReq object based on the parameters
     *
     * @param message the message which time-stamp is requested
     * @return TimeStampReq the requested time-stamp request.
     */
    public TimeStampReq generateTimeStampReq(byte[] message) {

        // The MessageImprint holds the digest algorithm and the digest of the message.
        Reporter.printScreen(strings[8], Reporter.WRITE_TO_DISC, Reporter.WRITE_DATE, Reporter.FULL_DEBUG);
        TimeStampReq timeStampReq;
        try {
            timeStampReq = new TimeStampReq(createMessageImprint(
                    TsaProperties.DEFAULT_ALGORITHM, message));
        } catch (NoSuchAlgorithmException e) {
            throw new InternalError(strings[7]);
        } catch (NoSuchProviderException e) {
            throw new InternalError(strings[7]);
        }

        // this is the random used for the creation of the nonce.
        Reporter.printScreen(strings[6], Reporter.WRITE_TO_DISC, Reporter.WRITE_DATE, Reporter.FULL_DEBUG);
        random = new SecureRandom();

        // generate the nonce identifying the request.
        Reporter.printScreen(strings[4], Reporter.WRITE_TO_DISC, Reporter.WRITE_DATE, Reporter.FULL_DEBUG);
        timeStampReq.setNonce(new BigInteger(TsaProperties.NONCE_LENGTH,
                random));

        // whether the TSA certificate is requested in the response.
        Reporter.printScreen(strings[5]
                + TsaProperties.CERT_REQUEST, Reporter.WRITE_TO_DISC, Reporter.WRITE_DATE, Reporter.FULL_DEBUG);
        timeStampReq.setCertReq(TsaProperties.CERT_REQUEST);

        // add the policy requested if present.
        if (TsaProperties.REQ_POLICY && TsaProperties.REQ_POLICY_ID != null
                && !TsaProperties.REQ_POLICY_ID.equals("")) {
            timeStampReq.setTSAPolicyID(new ObjectID(
                    TsaProperties.REQ_POLICY_ID));
            Reporter.printScreen(strings[3]
                    + TsaProperties.REQ_POLICY_ID, Reporter.WRITE_TO_DISC, Reporter.WRITE_DATE, Reporter.FULL_DEBUG);
        }

        Reporter.printScreen(strings[9], Reporter.WRITE_TO_DISC, Reporter.WRITE_DATE, Reporter.FULL_DEBUG);
        System.out.println(strings[9]);
        // return the request for further processing.
        return timeStampReq;
    }

    /**
     * Outputs the time-stamp response or any of its parts.
     *
     * @param	tsaResponse	the time-stamp response to output.
     * @exception TsaTokenCompromiseException if the private key of the TSA has been compromised at the time
     * of returning the time-stamp response.
     */
    public void displayTimeStampResp(TimeStampResp tsaResponse) throws TsaTokenCompromiseException {

        Reporter.printScreen(strings[0], Reporter.WRITE_TO_DISC, Reporter.WRITE_DATE, Reporter.FULL_DEBUG);
        TsaUtil.displayTimeStampResp(tsaResponse);
    }


    /**
     * Outputs the time-stamp request or any of its parts.
     *
     * @param	tsaRequest	the time-stamp request to output.
     */
    public void displayTimeStampReq(TimeStampReq tsaRequest) {

        Reporter.printScreen(strings[11], Reporter.WRITE_TO_DISC, Reporter.WRITE_DATE, Reporter.FULL_DEBUG);
        TsaUtil.displayTimeStampReq(tsaRequest);
    }

    /**
     * Decodes an TimeStampResp object from the given byte array.
     *
     * @param encodedTimeStampResp the encoded DER structure
     * @return TimeStampResp the decoded TimeStampResp
     * @throws iaik.tsa.TsaParseException if the given byte array cannot be decoded
     */
    public TimeStampResp decodeTimeStampResp(byte[] encodedTimeStampResp) throws TsaParseException {
        TimeStampResp timeStampResp = null;
        Reporter.printScreen(strings[10], Reporter.WRITE_TO_DISC, Reporter.WRITE_DATE, Reporter.FULL_DEBUG);
        try {
            timeStampResp = new TimeStampResp(DerCoder.decode(encodedTimeStampResp));
        } catch (CodingException codingException) {
            Reporter.printScreen(codingException.toString(), Reporter.WRITE_TO_DISC, Reporter.WRITE_DATE, Reporter.FULL_DEBUG);

            throw new TsaParseException(codingException.toString());
        }

        return timeStampResp;
    }

    /**
     * Constructor for the TimeStampClientManger class. Adds the IAIK security
     * provider the first time an instance is created.
     */
    public TimeStampClientManager() {
        // add a provider.
        if (!initialized) {
            // add actually the IAIK provider (we use that one).
            IAIK.addAsProvider(TsaProperties.SHOW_EXTENDED_MESSAGE);

            // set the initialized flag so that the provider does not get reloaded
            // next time an instance is created.
            initialized = true;
        }

        System.out.println("");
        System.out.println(strings[2]);
        System.out.println("");
    }

    private static final String strings[] = {xorCharsToString(xorStringToChars("")),
            xorCharsToString(xorStringToChars("")), xorCharsToString(xorStringToChars("")),
            xorCharsToString(xorStringToChars("")), xorCharsToString(xorStringToChars("")),
            xorCharsToString(xorStringToChars("")), xorCharsToString(xorStringToChars("")),
            xorCharsToString(xorStringToChars("")), xorCharsToString(xorStringToChars("")),
            xorCharsToString(xorStringToChars("")), xorCharsToString(xorStringToChars("")),
            xorCharsToString(xorStringToChars("")), xorCharsToString(xorStringToChars("")),
            xorCharsToString(xorStringToChars("")), xorCharsToString(xorStringToChars("")),
            xorCharsToString(xorStringToChars(""))};

    // A single-character string gets its character XORed with 0x67.
    private static char[] xorStringToChars(String s) {
        char a[] = s.toCharArray();
        if (a.length == 1) {
            a[0] ^= 0x67;
        }
        return a;
    }

    private static String xorCharsToString(char a[]) {
        for (int i = 0; i < a.length; i++) {
            int k = switch (i % 5) {
                case 0:
                    yield 80;
                case 1:
                    yield 27;
                case 2:
                    yield 96;
                case 3:
                    yield 118;
                default:
                    yield 103;
            };
            a[i] ^= (char) k;
        }
        return new String(a).intern();
    }


}
