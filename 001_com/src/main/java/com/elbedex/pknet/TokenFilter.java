/*
 * Decides whether any credential in an array is acceptable by comparing its issuer DN and serial
 * number with an expected pair read from two PKNet properties. checkTokenFilter first calls
 * loadExpectedTokens, which stores the pair in static fields shared by all callers, and then calls
 * matchesCredential on each credential, which reads those fields. With PKNet.bypassed false, a
 * missing or empty property means no check is made. Otherwise the first credential matching both
 * values ends the check, and if none matches, PKNetException 275 is thrown.
 */
package com.elbedex.pknet;

/**
 * Checks that one of the given credentials matches the token issuer and serial number
 * configured in the PKNet properties.
 */
class TokenFilter {

    /**
     * Assigned only by loadExpectedTokens when both properties are non-empty, so it stays null
     * until such a load and keeps its old value when a later load fails.
     */
    private static String expectedIssuer;
    private static String expectedSerial;    
    /**
     * Holds the exception message at index 0 and the issuer and serial property keys at indexes 1
     * and 2; it is filled once by the static initializer below.
     */
    private static final String[] stringTable;
    
    // Decodes the obfuscated string table
    static 
    {
        String[] strings = new String[3];
        
        char[] chars0 = "".toCharArray();
        int length0 = chars0.length;
        int index0 = 0;
        // Each character is XORed with one of five keys chosen by its position modulo 5; the same
        // loop runs again for the other two entries.
        while (index0 < length0)
        {
            int key0;
            switch (index0 % 5)
            {
                case 0:
                    key0 = 115;
                    break;

                case 1:
                    key0 = 123;
                    break;

                case 2:
                    key0 = 120;
                    break;

                case 3:
                    key0 = 81;
                    break;

                default:
                    key0 = 87;
                    break;
            }
            chars0[index0] = (char)(chars0[index0] ^ key0);
            index0++;
        }
        strings[0] = (new String(chars0)).intern();
        char[] chars1 = "".toCharArray();
        int length1 = chars1.length;
        int index1 = 0;
        while (index1 < length1)
        {
            int key1;
            switch (index1 % 5)
            {
                case 0:
                    key1 = 115;
                    break;

                case 1:
                    key1 = 123;
                    break;

                case 2:
                    key1 = 120;
                    break;

                case 3:
                    key1 = 81;
                    break;

                default:
                    key1 = 87;
                    break;
            }
            chars1[index1] = (char)(chars1[index1] ^ key1);
            index1++;
        }
        strings[1] = (new String(chars1)).intern();
        char[] chars2 = "".toCharArray();
        int length2 = chars2.length;
        int index2 = 0;
        while (index2 < length2)
        {
            int key2;
            switch (index2 % 5)
            {
                case 0:
                    key2 = 115;
                    break;

                case 1:
                    key2 = 123;
                    break;

                case 2:
                    key2 = 120;
                    break;

                case 3:
                    key2 = 81;
                    break;

                default:
                    key2 = 87;
                    break;
            }
            chars2[index2] = (char)(chars2[index2] ^ key2);
            index2++;
        }
        strings[2] = (new String(chars2)).intern();
        stringTable = strings;
    }

    /**
     * With bypassed false, returns without reading the array unless both properties are
     * configured, so an unconfigured filter accepts any credentials.
     */
    protected static void checkTokenFilter(Credential credentials[])
        throws PKNetException
    {
        boolean bypassed = PKNet.bypassed;
        boolean matched = loadExpectedTokens();
        if (!bypassed)
        {
            if (!matched)
            {
                return;
            }
            // Reset so that an empty array, or one with no matching credential, falls through to
            // the exception.
            matched = false;
        }
        int i = 0;
        do
            // when bypassed, the first credential is read without a bounds check
            if ((bypassed && i == 0) || i < credentials.length)
            {
                Credential credential = credentials[i];
                matched = matchesCredential(credential.getIssuedByDN(), credential.getSerialNumber());
                // With bypassed false, a match returns at once and a mismatch moves on to the next
                // credential.
                if (!matched || bypassed)
                {
                    i++;
                } else
                {
                    return;
                }
                continue;
            } else
            {
                // With bypassed false, this is reached only after every credential has failed to
                // match.
                if (!matched)
                {
                    throw new PKNetException(275, stringTable[0]);
                } else
                {
                    return;
                }
            }
        while (true);
    }

    /**
     * With bypassed false, returns true only when both properties are non-null and non-empty, and
     * stores them only in that case.
     */
    private static boolean loadExpectedTokens()
    {
        boolean bypassed = PKNet.bypassed;
        String issuer = PKNet.getProperty(stringTable[1], null);
        String serial = PKNet.getProperty(stringTable[2], null);
        if (!(bypassed || issuer != null))
        {
            return false;
        }
        int length = issuer.length();
        if (!bypassed)
        {
            if (!(length > 0))
            {
                return false;
            }
            if (!(bypassed || serial != null))
            {
                return false;
            }
            length = serial.length();
            if (!bypassed)
            {
                if (length > 0)
                {
                    expectedIssuer = issuer;
                    expectedSerial = serial;
                    return true;
                } else
                {
                    return false;
                }
            }
        }
        // Reached only when bypassed is true.
        return (length & 1) != 0;
    }

    /**
     * The expected value is the receiver of equals, so a null argument simply fails to match. The
     * serial number is compared only after the issuer matches.
     */
    private static boolean matchesCredential(String issuer, String serial)
    {
        boolean bypassed = PKNet.bypassed;
        boolean matched = expectedIssuer.equals(issuer);
        if (bypassed)
        {
            return matched;
        }
        if (!matched)
        {
            return false;
        }
        matched = expectedSerial.equals(serial);
        if (matched)
        {
            return true;
        } else
        {
            return false;
        }
    }

}
