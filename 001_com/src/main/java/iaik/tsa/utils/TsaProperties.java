/*
 * Loads the TSA configuration from a properties file into public static fields that the rest of
 * the program reads directly. When the class loads it first builds keyNames and then gives each
 * field a built-in default. loadProperties resolves the file name and reads the file, then lets
 * readProperties overwrite the fields and pathsExist check the configured paths. If the paths
 * check out, absolutizePaths rewrites them before the log paths and debug level are passed to
 * Reporter. All property keys, default paths and message prefixes come from stored strings run
 * through toCharBuffer and unmaskChars, and several methods take their full path only when
 * SHA1withRSA.f reads zero.
 */
package iaik.tsa.utils;

import com.elbedex.pknet.security.rsa.SHA1withRSA;

import iaik.asn1.structures.AlgorithmID;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Properties;

/**
 * This class contains the configuration properties for a TSA. <br/>
 *
 */
public class TsaProperties {

    /**
     * The static block sets a default for each of these settings, and every one except
     * MAX_INPUT_DATA is reassigned by readProperties, so they hold defaults only until
     * loadProperties succeeds.
     */
    public static String TIME_DATE_FORMAT;
    public static int NONCE_LENGTH;
    public static String REQ_POLICY_ID;
    public static boolean REQ_POLICY;
    public static boolean CERT_REQUEST;
    public static boolean DETAILED_DISPLAY;
    public static String TSA_TIME_FORMAT;

    public static int ACCURACY_MICROS;
    public static int ACCURACY_MILLIS;
    public static int ACCURACY_SECONDS;

    public static int NEXT_TIME_CHECK;

    public static String DEFAULT_TIME_ZONE;
    public static int DEFAULT_MAX_TIME_DIFFERENCE;
    public static int DEFAULT_TIME_OUT;
    public static int DEFAULT_MAX_TIME_SERVER_ERRORS;
    public static int DEFAULT_SERVER_TO_TEST;

    public static String REDIRECT_TO_TCP_SERVER;
    public static String CERT_PASS;

    public static String TIME_SERVER_LIST;
    public static String CERT_FILE_PATH;
    public static String BINARY_LOG_PATH;
    public static String ACTION_LOG_PATH;

    public static String SERVER_POLICY_ID;

    public static int DEBUG_LEVEL;
    public static int PROTOCOL_VERSION;
    public static int MAX_INPUT_DATA;
    public static int MAX_TIME_OUT;

    public static AlgorithmID DEFAULT_ALGORITHM;
    public static String DEFAULT_PROVIDER;

    /**
     * Set by its own initializer rather than the static block; readProperties later sets it with
     * Boolean.parseBoolean, which yields false when the key is absent.
     */
    public static boolean SHOW_EXTENDED_MESSAGE = false;

    protected boolean loaded = false;

    /**
     * Contains reference to the stored properties.
     */
    private static Properties properties = null;

    /**
     * Holds all 34 property keys and message prefixes, each unmasked once at class load;
     * readProperties, resolvePath, absolutizePaths and loadProperties refer to them only by index,
     * so reordering entries changes which key feeds which field.
     */
    private static final String[] keyNames = {
            unmaskChars(toCharBuffer("")),
            unmaskChars(toCharBuffer("")),
            unmaskChars(toCharBuffer("")),
            unmaskChars(toCharBuffer("")),
            unmaskChars(toCharBuffer("")),
            unmaskChars(toCharBuffer("")),
            unmaskChars(toCharBuffer("")),
            unmaskChars(toCharBuffer("")),
            unmaskChars(toCharBuffer("")),
            unmaskChars(toCharBuffer("")),
            unmaskChars(toCharBuffer("")),
            unmaskChars(toCharBuffer("")),
            unmaskChars(toCharBuffer("")),
            unmaskChars(toCharBuffer("")),
            unmaskChars(toCharBuffer("")),
            unmaskChars(toCharBuffer("")),
            unmaskChars(toCharBuffer("")),
            unmaskChars(toCharBuffer("")),
            unmaskChars(toCharBuffer("")),
            unmaskChars(toCharBuffer("")),
            unmaskChars(toCharBuffer("")),
            unmaskChars(toCharBuffer("")),
            unmaskChars(toCharBuffer("")),
            unmaskChars(toCharBuffer("")),
            unmaskChars(toCharBuffer("")),
            unmaskChars(toCharBuffer("")),
            unmaskChars(toCharBuffer("")),
            unmaskChars(toCharBuffer("")),
            unmaskChars(toCharBuffer("")),
            unmaskChars(toCharBuffer("")),
            unmaskChars(toCharBuffer("")),
            unmaskChars(toCharBuffer("")),
            unmaskChars(toCharBuffer("")),
            unmaskChars(toCharBuffer(""))};

    /**
     * Runs after keyNames is built because static initializers execute in textual order; these
     * values stay in force if loadProperties is never called or fails before readProperties.
     */
    static
    {
        DEFAULT_PROVIDER = unmaskChars(toCharBuffer(""));
        DEFAULT_ALGORITHM = AlgorithmID.sha1;
        MAX_TIME_OUT = 60000;
        MAX_INPUT_DATA = 100000;
        PROTOCOL_VERSION = 1;
        DEBUG_LEVEL = 5;
        SERVER_POLICY_ID = "";
        ACTION_LOG_PATH = unmaskChars(toCharBuffer(""));
        BINARY_LOG_PATH = unmaskChars(toCharBuffer(""));
        CERT_FILE_PATH = unmaskChars(toCharBuffer(""));
        TIME_SERVER_LIST = unmaskChars(toCharBuffer(""));
        CERT_PASS = "";
        REDIRECT_TO_TCP_SERVER = "";
        DEFAULT_SERVER_TO_TEST = 0;
        DEFAULT_MAX_TIME_SERVER_ERRORS = 10;
        DEFAULT_TIME_OUT = 1000;
        DEFAULT_MAX_TIME_DIFFERENCE = 2000;
        DEFAULT_TIME_ZONE = unmaskChars(toCharBuffer(""));
        NEXT_TIME_CHECK = 1000;
        ACCURACY_SECONDS = 10;
        ACCURACY_MILLIS = 1;
        ACCURACY_MICROS = 1;
        TSA_TIME_FORMAT = unmaskChars(toCharBuffer(""));
        DETAILED_DISPLAY = false;
        CERT_REQUEST = false;
        REQ_POLICY = false;
        REQ_POLICY_ID = "";
        NONCE_LENGTH = 64;
        TIME_DATE_FORMAT = unmaskChars(toCharBuffer(""));
    }

    /**
     * Check if the log directories, the time server list and the certificate file exist.
     *
     * @return TRUE if all the paths are valid.
     */
    protected static boolean pathsExist()
    {
        // Each check below runs only when this reads zero; otherwise the method returns the action
        // log result alone.
        int f = SHA1withRSA.f;

        // determine if the path for the action logfile is valid (i.e., whether it is has a directory for an argument)
        boolean exists = new File(ACTION_LOG_PATH).isDirectory();

        // Checks run in a fixed order (action log directory, binary log directory, server list
        // file, certificate file), and the first one that fails returns false without testing the
        // rest.
        if (f == 0)
        {
            if (!exists)
            {
                return false;
            }
            // determine if the path for the binary (serialized) logfiles is valid (i.e., whether it is has a directory for
            // an argument)
            exists = new File(BINARY_LOG_PATH).isDirectory();
        }

        if (f == 0)
        {
            if (!exists)
            {
                return false;
            }
            else
            {
                // determine if the path to the servers list exists
                exists = new File(TIME_SERVER_LIST).isFile();
            }
        }
        // determine if the certificate file exists
        if (f == 0)
        {
            if (!exists)
            {
                return false;
            }
            exists = new File(CERT_FILE_PATH).isFile();
        }
        if (f == 0)
        {
            if (!exists)
            {
                return false;
            }
            else
            {
                return true;
            }
        }
        // Reached only when f is nonzero, so only the action log directory check decides the
        // result.
        return exists;
    }

    /**
     * Reads the settings from the loaded Properties instance.
     */
    private static void readProperties()
    {
        // Must run after properties has been loaded; it reads every setting straight from that
        // instance without any null check on it.
        int f = SHA1withRSA.f;
        SHOW_EXTENDED_MESSAGE = Boolean.parseBoolean(
                properties.getProperty(keyNames[14]));
        DEFAULT_PROVIDER = properties.getProperty(keyNames[25]);

        String alg = properties.getProperty(keyNames[22]);
        // SHA-1 is chosen unless f is zero and the value is present, does not start with
        // keyNames[19], and equals keyNames[9] ignoring case. Only in that case is MD5 used, and
        // any other value falls back to SHA-1.
        if (f != 0 || (alg == null || !alg.startsWith(keyNames[19])))
        {
            if (f != 0 || alg == null)
            {
                DEFAULT_ALGORITHM = AlgorithmID.sha1;
            }
            else if (alg.equalsIgnoreCase(keyNames[9]))
            {
                DEFAULT_ALGORITHM = AlgorithmID.md5;
            }
            else
            {
                DEFAULT_ALGORITHM = AlgorithmID.sha1;
            }
        }
        else
        {
            DEFAULT_ALGORITHM = AlgorithmID.sha1;
        }
        // Integer.parseInt throws NumberFormatException for a missing or non-numeric value.
        // loadProperties catches only IOException, so such an error reaches its caller with the
        // fields read so far already changed.
        MAX_TIME_OUT = Integer.parseInt(properties.getProperty(keyNames[3]));
        PROTOCOL_VERSION = Integer.parseInt(properties.getProperty(keyNames[4]));
        DEBUG_LEVEL = Integer.parseInt(properties.getProperty(keyNames[33]));

        // String settings take whatever getProperty returns, which is null for an absent key;
        // pathsExist then builds File objects from these paths.
        SERVER_POLICY_ID = properties.getProperty(keyNames[12]);

        ACTION_LOG_PATH = properties.getProperty(keyNames[27]);
        BINARY_LOG_PATH = properties.getProperty(keyNames[8]);

        CERT_FILE_PATH = properties.getProperty(keyNames[13]);

        TIME_SERVER_LIST = properties.getProperty(keyNames[26]);

        CERT_PASS = properties.getProperty(keyNames[24]);

        REDIRECT_TO_TCP_SERVER = properties.getProperty(keyNames[16]);

        DEFAULT_SERVER_TO_TEST = Integer.parseInt(properties.getProperty(keyNames[20]));
        DEFAULT_MAX_TIME_SERVER_ERRORS = Integer.parseInt(properties.getProperty(keyNames[31]));
        DEFAULT_TIME_OUT = Integer.parseInt(properties.getProperty(keyNames[18]));
        DEFAULT_MAX_TIME_DIFFERENCE = Integer.parseInt(properties.getProperty(keyNames[11]));
        DEFAULT_TIME_ZONE = properties.getProperty(keyNames[5]);

        NEXT_TIME_CHECK = Integer.parseInt(
                properties.getProperty(keyNames[6]));

        ACCURACY_SECONDS = Integer.parseInt(properties.getProperty(keyNames[17]));
        ACCURACY_MILLIS = Integer.parseInt(properties.getProperty(keyNames[10]));
        ACCURACY_MICROS = Integer.parseInt(properties.getProperty(keyNames[21]));

        TSA_TIME_FORMAT = properties.getProperty(keyNames[23]);

        DETAILED_DISPLAY = Boolean.parseBoolean(
                properties.getProperty(keyNames[29]
                ));
        NONCE_LENGTH = Integer.parseInt(properties.getProperty(keyNames[30]));

        CERT_REQUEST = Boolean.parseBoolean(
                properties.getProperty(keyNames[32]));

        REQ_POLICY = Boolean.parseBoolean(
                properties.getProperty(keyNames[15]));
        REQ_POLICY_ID = properties.getProperty(keyNames[7]);

        TIME_DATE_FORMAT = properties.getProperty(keyNames[28]);

    }

    /**
     * Transforms relative paths into absolute ones.
     *
     * @param path the path to resolve
     * @return a the absolute path
     */
    protected static String resolvePath(String path)
    {
        // Absolute paths are returned as given. A path starting with keyNames[0] loses its first
        // two characters and the rest is resolved against the working directory. Any other path is
        // appended to the working directory's absolute path.
        int f = SHA1withRSA.f;
        File f_abs = new File(path);
        String absolutePath = "";
        boolean absolute = f_abs.isAbsolute();
        if (f == 0)
        {
            if (absolute)
            {
                return path;
            }
            File tmp = new File("");
            absolutePath = tmp.getAbsolutePath() + "";
            // From here on, absolute no longer means an absolute path; it records whether the
            // keyNames[0] prefix is present.
            absolute = path.startsWith(keyNames[0]);
        }
        if (absolute)
        {
            // The substring drops exactly two characters; for a 12-character path, characters 2
            // through 11 (ten of them) are appended to the base.
            absolutePath = new File(absolutePath + path.substring(2, path.length())).getAbsolutePath();
            if (f == 0)
            {
                return absolutePath;
            }
        }
        // Reached for relative paths without the prefix, or whenever f is nonzero, in which case
        // absolutePath is still its initial value.
        f_abs = new File(absolutePath + path);
        String tmpPath = f_abs.getAbsolutePath();
        tmpPath = tmpPath + "";
        return tmpPath;
    }

    /**
     * Load the properties.
     *
     * @param fPropertiesName the filename with the properties
     */
    public static void loadProperties(String fPropertiesName)
    {
        // A fresh instance on every call, so settings from an earlier file do not carry over into
        // readProperties; until the first call this reference is null.
        properties = new Properties();
        FileInputStream fIn;
        try
        {
            // Resolved before opening, so a relative file name is found against the working
            // directory.
            fPropertiesName = resolvePath(fPropertiesName);
            fIn = new FileInputStream(fPropertiesName);
            try
            {
                properties.load(fIn);
            }
            finally
            {
                // Closing in finally releases the stream even when load throws; that IOException
                // still goes to the catch below.
                fIn.close();
            }

            // read properties
            readProperties();

            // Checked before absolutizePaths runs, so relative paths are tested against the
            // process working directory.
            boolean correctPaths = pathsExist();

            // This fallback of 1 or 0 is used only when f is nonzero; otherwise DEBUG_LEVEL from
            // the file replaces it.
            int debug_level = correctPaths ? 1 : 0;

            if (SHA1withRSA.f == 0)
            {
                // set absolute paths if necessary
                if (correctPaths)
                {
                    // Paths are rewritten only when all four checks passed; otherwise Reporter
                    // receives them exactly as read.
                    absolutizePaths();
                }

                // set up reporting
                Reporter.setActionLogFilePath(ACTION_LOG_PATH);
                Reporter.setBinaryLogFilePath(BINARY_LOG_PATH);

                debug_level = DEBUG_LEVEL;
            }
            Reporter.setDebugLevel(debug_level);
            Reporter.printScreen(keyNames[2] + ACTION_LOG_PATH, true,
                    true, 0);

        }
        catch (IOException x)
        {
            // When the file cannot be opened or read, readProperties never runs, so the static
            // fields keep their previous values while properties is left empty.
            Reporter.printScreen(keyNames[1] + x.toString(),
                    true, true, 0);
        }
    }

    /**
     * Replaces relative paths by absolute ones.
     */
    protected static void absolutizePaths()
    {
        // Rewrites the four path fields in place and must follow readProperties; each field gets
        // the same three-way treatment, independent of the others.
        int f = SHA1withRSA.f;

        File emptyFile = new File("");
        String basePath = "";
        String tmp = emptyFile.toString();
        // basePath ends up as the absolute form of new File(""), that is, the working directory,
        // on either branch of the endsWith test.
        if (f == 0)
        {
            basePath = tmp;
            if (tmp.endsWith(""))
            {
                basePath = emptyFile.getAbsolutePath();
            }
            else
            {
                basePath = emptyFile.getAbsolutePath()
                        + "";
            }
        }
        int idx;
        String fixedPath;
        boolean absolute;

        if (f == 0)
        {
            // A path carrying the keyNames[0] prefix has its first two characters removed and the
            // remainder placed under basePath, the same rule resolvePath uses.
            absolute = ACTION_LOG_PATH.startsWith(keyNames[0]);
            if (absolute || f != 0)
            {
                tmp = ACTION_LOG_PATH.substring(2,
                        ACTION_LOG_PATH.length());
                ACTION_LOG_PATH = new File(
                        basePath + tmp).getAbsolutePath();
            }
            else
            {
                // When the searched text occurs, the path is made absolute on its own; otherwise
                // basePath is glued directly in front of it.
                idx = ACTION_LOG_PATH.indexOf("");
                if (idx > -1)
                {
                    ACTION_LOG_PATH = new File(ACTION_LOG_PATH).getAbsolutePath()
                            + "";
                }
                else
                {
                    fixedPath = new File(basePath + ACTION_LOG_PATH).getAbsolutePath();
                    ACTION_LOG_PATH = fixedPath + "";
                }
            }
        }
        if (f == 0)
        {
            absolute = BINARY_LOG_PATH.startsWith(keyNames[0]);
            if (absolute || f != 0)
            {
                tmp = BINARY_LOG_PATH.substring(2,
                        BINARY_LOG_PATH.length());
                BINARY_LOG_PATH = new File(
                        basePath + tmp).getAbsolutePath();
            }
            else
            {
                idx = BINARY_LOG_PATH.indexOf("");
                if (idx > -1)
                {
                    BINARY_LOG_PATH = new File(BINARY_LOG_PATH).getAbsolutePath()
                            + "";
                }
                else
                {
                    fixedPath = new File(basePath + BINARY_LOG_PATH).getAbsolutePath();
                    BINARY_LOG_PATH = fixedPath + "";
                }
            }
        }

        if (f == 0)
        {
            absolute = TIME_SERVER_LIST.startsWith(keyNames[0]);
            if (absolute || f != 0)
            {
                tmp = TIME_SERVER_LIST.substring(2,
                        TIME_SERVER_LIST.length());
                TIME_SERVER_LIST = new File(
                        basePath + tmp).getAbsolutePath();
            }
            else
            {
                idx = TIME_SERVER_LIST.indexOf("");
                if (f != 0 || idx > -1)
                {
                    TIME_SERVER_LIST = new File(TIME_SERVER_LIST).getAbsolutePath()
                            + "";
                }
                else
                {
                    // Unlike the other three fields, the server list path gets no extra suffix
                    // appended in this branch.
                    TIME_SERVER_LIST = new File(basePath + TIME_SERVER_LIST).getAbsolutePath();
                }
            }
        }

        if (f == 0)
        {
            absolute = CERT_FILE_PATH.startsWith(keyNames[0]);
            if (absolute || f != 0)
            {
                tmp = CERT_FILE_PATH.substring(2,
                        CERT_FILE_PATH.length());
                CERT_FILE_PATH = new File(
                        basePath + tmp).getAbsolutePath();
            }
            else
            {
                idx = CERT_FILE_PATH.indexOf("");
                if (idx > -1)
                {
                    CERT_FILE_PATH = new File(CERT_FILE_PATH).getAbsolutePath()
                            + "";
                }
                else
                {
                    fixedPath = new File(basePath + CERT_FILE_PATH).getAbsolutePath();
                    CERT_FILE_PATH = fixedPath;
                }
            }
        }
    }

    /**
     * Constructor restricted to subclasses; the class is used through its static members.
     */
    protected TsaProperties()
    {
    }

    // First step of unmasking the stored constants: short values get their first char flipped.
    private static char[] toCharBuffer(String src)
    {
        // Only a one-character string gets this extra step. Longer strings go to unmaskChars
        // unchanged, and an empty string yields an empty array.
        char[] result = src.toCharArray();
        if (result.length == 1)
        {
            // Together with the key of 11 at index 0 in unmaskChars, a single character ends up
            // XORed with 105 ^ 11 = 98.
            result[0] ^= (char) 105;
        }
        return result;
    }

    // Second step of unmasking: XOR every char with a key cycling over five values.
    private static String unmaskChars(char[] chars)
    {
        char[] result = chars;
        for (int i = 0, length = result.length; i < length; i++)
        {
            // 105 is the key for positions where i % 5 is 4, since no case overrides it there.
            char masker = 105;
            // The key cycles 11, 67, 37, 6, 105 by position; for example index 7 gives 7 % 5 = 2
            // and so key 37.
            switch (i % 5)
            {
                case 0:
                    masker = (char) 11;
                    break;
                case 1:
                    masker = (char) 67;
                    break;
                case 2:
                    masker = (char) 37;
                    break;
                case 3:
                    masker = (char) 6;
                    break;
            }
            // The array passed in is changed in place; callers pass the fresh array from
            // toCharBuffer, so no shared data is affected.
            result[i] ^= masker;
        }
        // Interning lets equal keys share one String instance.
        return new String(result).intern();
    }

}
