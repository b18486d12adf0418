/*
 * Holds the process-wide static state of the SDK and the calls that set it up and tear it down. An
 * init overload fills m_properties with runtime settings and fileProperties with the copy that
 * gets saved back, taking them from a Properties object, a file or a URL. It then calls bootstrap,
 * which sets up logging, runs PrivilegedInit and makes loadRemoteConfig verify a signed
 * configuration whose signer certificate switches the feature flags read by the is* accessors.
 * trace and errorTrace write to a local stream, to a remote URL, or to both. Credentials are
 * created through CredentialFactory on first use, and Finalize clears the settings and credentials
 * so that init can run again.
 */
package com.elbedex.pknet;

import com.elbedex.keychain.KeyChainLib;
import com.elbedex.pknet.gui.PINDialog;
import com.elbedex.pknet.provider.SelrarexProvider;
import com.elbedex.pknet.provider.RemoteProvider;
import com.elbedex.pknet.provider.TokProvider;
import com.elbedex.pknet.provider.TokenDProvider;

import iaik.asn1.ObjectID;
import iaik.asn1.structures.Attribute;
import iaik.security.md.Md5;
import iaik.security.provider.IAIK;
import iaik.smime.ess.SigningCertificateV2;
import iaik.utils.Base64OutputStream;
import iaik.utils.RFC2253NameParser;
import iaik.utils.Util;
import iaik.x509.X509Certificate;

import it.selrarex.Selrarex;

import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.security.AccessController;
import java.security.Provider;
import java.security.Security;
import java.text.DateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.Locale;
import java.util.Properties;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Entry point of the PKNet client SDK.
 * This class is used to configure, initialize and install the PKNet SDK. 
 * To use the PKNet SDK one of the <code>init</code> methods of this class must be called once.
 * Before terminating the caller should call the <code>Finalize</code> method of this class.
 * The PKNet SDK can also be configured using files provided in the installation package.
 */
public class PKNet
{
	/** Masked string table, decoded once at class load */
	private static final String[] STRINGS;

	/**
	 * Fills all 204 slots before assigning STRINGS, so the field is never seen partly filled. This
	 * block must stay above the second static block, which indexes into STRINGS while the class
	 * loads.
	 */
	static
	{
		// Indexes used elsewhere run up to 203, so the size must grow if an entry is added past
		// that.
		String[] table = new String[204];
		table[0] = descramble(scramble(""));
		table[1] = descramble(scramble(""));
		table[2] = descramble(scramble(""));
		table[3] = descramble(scramble(""));
		table[4] = descramble(scramble(""));
		table[5] = descramble(scramble(""));
		table[6] = descramble(scramble(""));
		table[7] = descramble(scramble(""));
		table[8] = descramble(scramble(""));
		table[9] = descramble(scramble(""));
		table[10] = descramble(scramble(""));
		table[11] = descramble(scramble(""));
		table[12] = descramble(scramble(""));
		table[13] = descramble(scramble(""));
		table[14] = descramble(scramble(""));
		table[15] = descramble(scramble(""));
		table[16] = descramble(scramble(""));
		table[17] = descramble(scramble(""));
		table[18] = descramble(scramble(""));
		table[19] = descramble(scramble(""));
		table[20] = descramble(scramble(""));
		table[21] = descramble(scramble(""));
		table[22] = descramble(scramble(""));
		table[23] = descramble(scramble(""));
		table[24] = descramble(scramble(""));
		table[25] = descramble(scramble(""));
		table[26] = descramble(scramble(""));
		table[27] = descramble(scramble(""));
		table[28] = descramble(scramble(""));
		table[29] = descramble(scramble(""));
		table[30] = descramble(scramble(""));
		table[31] = descramble(scramble(""));
		table[32] = descramble(scramble(""));
		table[33] = descramble(scramble(""));
		table[34] = descramble(scramble(""));
		table[35] = descramble(scramble(""));
		table[36] = descramble(scramble(""));
		table[37] = descramble(scramble(""));
		table[38] = descramble(scramble(""));
		table[39] = descramble(scramble(""));
		table[40] = descramble(scramble(""));
		table[41] = descramble(scramble(""));
		table[42] = descramble(scramble(""));
		table[43] = descramble(scramble(""));
		table[44] = descramble(scramble(""));
		table[45] = descramble(scramble(""));
		table[46] = descramble(scramble(""));
		table[47] = descramble(scramble(""));
		table[48] = descramble(scramble(""));
		table[49] = descramble(scramble(""));
		table[50] = descramble(scramble(""));
		table[51] = descramble(scramble(""));
		table[52] = descramble(scramble(""));
		table[53] = descramble(scramble(""));
		table[54] = descramble(scramble(""));
		table[55] = descramble(scramble(""));
		table[56] = descramble(scramble(""));
		table[57] = descramble(scramble(""));
		table[58] = descramble(scramble(""));
		table[59] = descramble(scramble(""));
		table[60] = descramble(scramble(""));
		table[61] = descramble(scramble(""));
		table[62] = descramble(scramble(""));
		table[63] = descramble(scramble(""));
		table[64] = descramble(scramble(""));
		table[65] = descramble(scramble(""));
		table[66] = descramble(scramble(""));
		table[67] = descramble(scramble(""));
		table[68] = descramble(scramble(""));
		table[69] = descramble(scramble(""));
		table[70] = descramble(scramble(""));
		table[71] = descramble(scramble(""));
		table[72] = descramble(scramble(""));
		table[73] = descramble(scramble(""));
		table[74] = descramble(scramble(""));
		table[75] = descramble(scramble(""));
		table[76] = descramble(scramble(""));
		table[77] = descramble(scramble(""));
		table[78] = descramble(scramble(""));
		table[79] = descramble(scramble(""));
		table[80] = descramble(scramble(""));
		table[81] = descramble(scramble(""));
		table[82] = descramble(scramble(""));
		table[83] = descramble(scramble(""));
		table[84] = descramble(scramble(""));
		table[85] = descramble(scramble(""));
		table[86] = descramble(scramble(""));
		table[87] = descramble(scramble(""));
		table[88] = descramble(scramble(""));
		table[89] = descramble(scramble(""));
		table[90] = descramble(scramble(""));
		table[91] = descramble(scramble(""));
		table[92] = descramble(scramble(""));
		table[93] = descramble(scramble(""));
		table[94] = descramble(scramble(""));
		table[95] = descramble(scramble(""));
		table[96] = descramble(scramble(""));
		table[97] = descramble(scramble(""));
		table[98] = descramble(scramble(""));
		table[99] = descramble(scramble(""));
		table[100] = descramble(scramble(""));
		table[101] = descramble(scramble(""));
		table[102] = descramble(scramble(""));
		table[103] = descramble(scramble(""));
		table[104] = descramble(scramble(""));
		table[105] = descramble(scramble(""));
		table[106] = descramble(scramble(""));
		table[107] = descramble(scramble(""));
		table[108] = descramble(scramble(""));
		table[109] = descramble(scramble(""));
		table[110] = descramble(scramble(""));
		table[111] = descramble(scramble(""));
		table[112] = descramble(scramble(""));
		table[113] = descramble(scramble(""));
		table[114] = descramble(scramble(""));
		table[115] = descramble(scramble(""));
		table[116] = descramble(scramble(""));
		table[117] = descramble(scramble(""));
		table[118] = descramble(scramble(""));
		table[119] = descramble(scramble(""));
		table[120] = descramble(scramble(""));
		table[121] = descramble(scramble(""));
		table[122] = descramble(scramble(""));
		table[123] = descramble(scramble(""));
		table[124] = descramble(scramble(""));
		table[125] = descramble(scramble(""));
		table[126] = descramble(scramble(""));
		table[127] = descramble(scramble(""));
		table[128] = descramble(scramble(""));
		table[129] = descramble(scramble(""));
		table[130] = descramble(scramble(""));
		table[131] = descramble(scramble(""));
		table[132] = descramble(scramble(""));
		table[133] = descramble(scramble(""));
		table[134] = descramble(scramble(""));
		table[135] = descramble(scramble(""));
		table[136] = descramble(scramble(""));
		table[137] = descramble(scramble(""));
		table[138] = descramble(scramble(""));
		table[139] = descramble(scramble(""));
		table[140] = descramble(scramble(""));
		table[141] = descramble(scramble(""));
		table[142] = descramble(scramble(""));
		table[143] = descramble(scramble(""));
		table[144] = descramble(scramble(""));
		table[145] = descramble(scramble(""));
		table[146] = descramble(scramble(""));
		table[147] = descramble(scramble(""));
		table[148] = descramble(scramble(""));
		table[149] = descramble(scramble(""));
		table[150] = descramble(scramble(""));
		table[151] = descramble(scramble(""));
		table[152] = descramble(scramble(""));
		table[153] = descramble(scramble(""));
		table[154] = descramble(scramble(""));
		table[155] = descramble(scramble(""));
		table[156] = descramble(scramble(""));
		table[157] = descramble(scramble(""));
		table[158] = descramble(scramble(""));
		table[159] = descramble(scramble(""));
		table[160] = descramble(scramble(""));
		table[161] = descramble(scramble(""));
		table[162] = descramble(scramble(""));
		table[163] = descramble(scramble(""));
		table[164] = descramble(scramble(""));
		table[165] = descramble(scramble(""));
		table[166] = descramble(scramble(""));
		table[167] = descramble(scramble(""));
		table[168] = descramble(scramble(""));
		table[169] = descramble(scramble(""));
		table[170] = descramble(scramble(""));
		table[171] = descramble(scramble(""));
		table[172] = descramble(scramble(""));
		table[173] = descramble(scramble(""));
		table[174] = descramble(scramble(""));
		table[175] = descramble(scramble(""));
		table[176] = descramble(scramble(""));
		table[177] = descramble(scramble(""));
		table[178] = descramble(scramble(""));
		table[179] = descramble(scramble(""));
		table[180] = descramble(scramble(""));
		table[181] = descramble(scramble(""));
		table[182] = descramble(scramble(""));
		table[183] = descramble(scramble(""));
		table[184] = descramble(scramble(""));
		table[185] = descramble(scramble(""));
		table[186] = descramble(scramble(""));
		table[187] = descramble(scramble(""));
		table[188] = descramble(scramble(""));
		table[189] = descramble(scramble(""));
		table[190] = descramble(scramble(""));
		table[191] = descramble(scramble(""));
		table[192] = descramble(scramble(""));
		table[193] = descramble(scramble(""));
		table[194] = descramble(scramble(""));
		table[195] = descramble(scramble(""));
		table[196] = descramble(scramble(""));
		table[197] = descramble(scramble(""));
		table[198] = descramble(scramble(""));
		table[199] = descramble(scramble(""));
		table[200] = descramble(scramble(""));
		table[201] = descramble(scramble(""));
		table[202] = descramble(scramble(""));
		table[203] = descramble(scramble(""));
		STRINGS = table;
	}

	/** Expected SHA fingerprint of the CA certificate that issued the configuration signer */
	private static byte[] expectedFingerprint = new byte[] {};
	
	/** Open log file */
	protected static PrintStream logStream = null; 
	/**
	 * trace and errorTrace write the body of each remote log request through this stream, and they
	 * reassign it for every message sent.
	 */
	protected static PrintStream remoteLogStream;
	/**
	 * When non-null, log lines are sent to this address; only applyLogProperties and
	 * applyLogSettings assign it.
	 */
	protected static String      logUrl = null;
	/**
	 * bootstrap sets this true as its last step and Finalize clears it; verifySignedConfig forces
	 * it true briefly and then restores it.
	 */
	protected static boolean     initialized             = false;
	/** Locale used for the PKNet SDK */
	protected static Locale      locale                  = Locale.getDefault();  
	/** PKNet properties */
	protected static Properties  m_properties            = null;
	/**
	 * Holds only the values read from the configuration source, without the overrides init adds
	 * afterwards, so setPropertySave can write it back. init(Properties) makes it the very same
	 * object as m_properties.
	 */
	protected static Properties  fileProperties          = null;
	/**
	 * Optional store for the keys listed in secureKeys, filled by loadSecureProperties; it stays
	 * null when no file loaded or the loaded file was empty.
	 */
	protected static Properties  secondaryProperties     = null;
	
	/**
	 * Path or URL of the configuration, and the file saveProperties writes fileProperties to; it
	 * stays null until an init overload sets it.
	 */
	protected static String      configPath              = null;
	/**
	 * File from which secondaryProperties was loaded; setPropertySave writes a secure key back to
	 * this file.
	 */
	protected static String      securePath              = null;
	protected static int         defaultMode             = 1;
	protected static boolean     strictChecks            = true;
	/**
	 * PIN mode passed on by the seven-argument init. With 0 (PIN_2NDAUTH_MODE_USER), that overload
	 * never loads the secure properties.
	 */
	protected static int         defaultPinMode          = 0;
	/**
	 * File name joined to installDir or to the working directory when the configuration is probed
	 * for or written.
	 */
	protected static final String configFileName         = descramble(scramble(""));        
	/**
	 * Appended to getWorkingDir() to form the directory into which install copies the native
	 * libraries.
	 */
	protected static final String workingSubDir          = descramble(scramble(""));
	/**
	 * getWorkingDir and the configuration probes append this to a system directory. An init
	 * overload replaces it with the caller's value or with one derived from the version string.
	 */
	protected static String      installDir              = "";

	/** Default value for User select option*/
	public static final String PKNET_USER_SELECT 			= descramble(scramble(""));

	/**
	 * verifySignedConfig fills these from the configuration signer's certificate: customerName
	 * from the common name, profile from the surname and signerVersion from the given name.
	 */
	private static String customerName;
	private static String profile;
	private static String signerVersion;

	/**
	 * Feature flags. loadRemoteConfig clears most of them, verifySignedConfig sets them from the
	 * signer's profile and subject, and the is* accessors only read them.
	 */
	private static boolean softwareMode;
	private static boolean securePinEnabled;
	private static boolean transactionEnabled;
	private static boolean verifying;
	private static boolean secured;
	private static boolean offlineMode;
	private static boolean fullAccess;
	private static boolean externalGuiEnabled;
	private static boolean macEnabled;
	private static boolean multiple;
	private static boolean pdfSign;
	private static boolean docXml;
	private static boolean extendedProfile;
	private static boolean suppFirSoftware;
	private static boolean lightMode;
	private static boolean rawSig;
	private static boolean digest;
	private static boolean detached;
	private static boolean archivingEnabled;
	private static boolean tsDetachedEnabled;
	private static boolean strictMode;
	private static boolean verifyCertsEnabled;
	private static boolean cardMode;
	private static boolean textMode;
	private static boolean hardwareMode;
	private static boolean remoteMode;
	private static boolean identrustMode;
	private static boolean requiredDriversEnabled;

	/**
	 * Image decoded from the verified content of the signed configuration.
	 */
	private static BufferedImage pkNetImage;
	
	/** Token Credentials */
	protected static ICredentials credentials            = null;
	/**
	 * Records a successful loadClassSecAuth, so the class is instantiated at most once.
	 */
	protected static boolean      authLoaded = false;
	private static boolean        otpPin = false;
	/**
	 * Keys that setPropertySave and getPropertySave send to secondaryProperties instead of
	 * fileProperties, as long as that store is loaded.
	 */
	private static String[]       secureKeys = new String[] {descramble(scramble("")),
		                                                     descramble(scramble(""))
	                                                        };
	
	/** No 2nd authentication factor */
	public static final int PIN_2NDAUTH_MODE_NONE     = -1;
	/** 2nd authentication factor via user provided PIN */
	public static final int PIN_2NDAUTH_MODE_USER     = 0;
	/** 2nd authentication factor via URL */
	public static final int PIN_2NDAUTH_MODE_URL      = 1;
	/** 2nd authentication factor via internal application */
	public static final int PIN_2NDAUTH_MODE_INTERNAL = 2;

	/**
	 * Cache for the class that registerProviders registers for the SigningCertificateV2 attribute;
	 * it is looked up on first need.
	 */
	static Class attributeClass;

	/**
	 * When true, init and Finalize return at once and the credential getters create no
	 * credentials.
	 */
	public static boolean bypassed = false;
	
	/**
	 * Runs after the STRINGS block and the log field initializers. The lookup passes false for
	 * initialization, so the named class's static code does not run here. Any Exception from the
	 * lookup is traced instead of propagating out of class loading.
	 */
	static
	{
		String className = descramble(scramble(""));
		try
		{
			Class cls = Class.forName(className, false, PKNet.class.getClassLoader());
			
			errorTrace(STRINGS[203] + cls.getClassLoader().toString());

		}
		catch (Exception e)
		{
			errorTrace(STRINGS[202] + e.getClass().getName() + STRINGS[149] + e.getMessage());
		}
	}

	/**
	 * PKNet-family class internal initialization.
	 * @exception PKNetException Initialization error.
	 */
	private static void bootstrap()
	throws PKNetException
	{
		// Runs the one-time startup in a fixed order: environment, logging, privileged setup, then
		// the signed configuration. A second call after a finished startup returns here without
		// doing anything.
		if (initialized)
			return;
		
		Environment.prepare();

		// Runs before the first trace below, so the version message already reaches the configured
		// sink. It reads m_properties, which the calling init must have set.
		applyLogProperties();

		errorTrace(STRINGS[3] +  Version.getVersion() + STRINGS[2]);

		// Runs PrivilegedInit through AccessController, so permission checks made during it stop
		// at this frame instead of reaching the callers.
		AccessController.doPrivileged(new PrivilegedInit());

		// The signed configuration is checked last. If it throws, initialized stays false and a
		// later init call repeats the whole sequence.
		loadRemoteConfig();

		initialized = true;
	}

	/**
	 * Puts the IAIK provider right after an already installed provider whose name matches
	 * STRINGS[179], then the four SDK providers after IAIK. It registers extra DN attribute names
	 * and a signing-certificate attribute class, and finally traces the resulting provider list.
	 */
	private static void registerProviders()
	{
		// The four SDK providers, in the order they will occupy successive positions.
		Provider[] providers = new Provider[4];

		providers [0] = new TokProvider();
		providers [1] = new SelrarexProvider();
		providers [2] = new TokenDProvider();
		providers [3] = new RemoteProvider();

		int iProvider = 0;
		int position = 0;
		// Security positions start at 1 while array indexes start at 0, so index plus 2 is the
		// slot just after the match. For example, a match at index 3 (position 4) puts IAIK at
		// position 5.
		int offset = 2;

		// The loop walks this snapshot, so inserting IAIK inside the loop does not shift the
		// indexes being checked.
		Provider[] curProviders = Security.getProviders();

		for (iProvider = 0; iProvider < curProviders.length; ++iProvider)
		{
			String name = curProviders[iProvider].getName();
			if (STRINGS[179].compareToIgnoreCase(name) == 0)
			{
				trace(STRINGS[183] + iProvider);
				position = iProvider + offset;
				trace(STRINGS[181] + position);
				Security.insertProviderAt(new IAIK(), position);

				// Registers attribute names with the IAIK RFC 2253 name parser, so DN strings
				// using them parse to the given OIDs.
				RFC2253NameParser.register(STRINGS[175], ObjectID.givenName);
				RFC2253NameParser.register("", ObjectID.givenName);
				RFC2253NameParser.register("", ObjectID.stateOrProvince);

				// The class is looked up once and kept in attributeClass. A missing class becomes
				// NoClassDefFoundError, an Error that catch blocks for Exception do not stop.
				Class cls = attributeClass;
				if (cls == null)
				{
					try
					{
						cls = Class.forName(STRINGS[182]);
					}
					catch (ClassNotFoundException e)
					{
						throw new NoClassDefFoundError(e.getMessage());
					}
					attributeClass = cls;
				}
				// Registers that class for the SigningCertificateV2 OID, so IAIK decodes such
				// attributes into it.
				Attribute.register(SigningCertificateV2.oid, cls);

				// Moves past IAIK, so the SDK providers go in after it.
				++position;
			}
		}

		// Each provider goes in at the current position and the position then advances, which
		// keeps the array order.
		for (iProvider = 0; iProvider < providers.length; ++iProvider)
		{
			trace(STRINGS[184] + providers[iProvider].getName() + STRINGS[178] + position);
			Security.insertProviderAt(providers[iProvider], position);
			++position;
		}

		trace(STRINGS[177]);
		
		// Reads the list again, so the trace shows the order after all inserts.
		Provider[] p = Security.getProviders();
		
		for (iProvider = 0; iProvider < p.length; ++iProvider)
		{
			Provider pr = p[iProvider];
			String prName = pr.getName();
			trace(STRINGS[180] + prName);
			String prInfo = pr.getInfo();
			trace(STRINGS[176] + prInfo);
		}
	}

	/**
	 * Loads and instantiates the class named by STRINGS[150]. It returns true once an attempt has
	 * succeeded and false while every attempt fails; when bypassed, it only reports the earlier
	 * result.
	 */
	public static boolean loadClassSecAuth()
	{
		boolean ret = authLoaded;
		
		if (!bypassed && !authLoaded)
		{
			try
			{
				Class cls = Class.forName(STRINGS[150]);
				
				// Instantiating runs the class's static code and its constructor. Any failure,
				// including a missing class, is traced and leaves authLoaded false, so the next
				// call tries again.
				cls.newInstance();
				
				authLoaded = true;
				
				errorTrace(STRINGS[148] + cls.getClassLoader().toString());
			}
			catch (Exception e)
			{
				errorTrace(STRINGS[147] + e.getClass().getName() + STRINGS[149] + e.getMessage());
			}
			
			ret = authLoaded;
		}
		
		return ret;
	}
	
	/**
	 * Rebuilds the log sinks from three properties: file, URL and on/off. With logging off there
	 * is no local stream; with logging on and no target, lines go to System.out. A file value
	 * alone is appended to, unless it starts with one of two prefixes, in which case it is used as
	 * a remote URL. A URL value must carry such a prefix, and a file plus a URL log to both.
	 */
	private static void applyLogProperties()
	throws PKNetException
	{
		String file = getProperty(STRINGS[75], null);
		String url = getProperty(STRINGS[77], null);
		String enabled = getProperty(STRINGS[69], STRINGS[72]);
		boolean logging = false;
		
		// Empty strings count as unset, so an empty property behaves like a missing one.
		if (file != null && file.length() == 0)
			file = null;
		if (url != null && url.length() == 0)
			url = null;
			
		// Upper-casing makes the on/off check independent of letter case.
		enabled = enabled.toUpperCase();
		
		if (enabled.compareTo(STRINGS[76]) == 0 || enabled.compareTo(STRINGS[71]) == 0)
			logging = true;
			
		// Keeps the old stream so it can be closed once a new target is set up; System.out is
		// never closed.
		PrintStream previous = logStream;
		logStream = null;
			
		if (!logging || (file == null && url == null))
		{
			if (logging && file == null && url == null)
			{
				logStream = System.out;
				logUrl = null;
			}
		}
		else
		{
			try
			{
				// Only the branch that opens new targets closes the old stream.
				if (previous != null && previous != System.out)
					previous.close();
				if (file != null && url == null)
				{
					String lowerFile = file.toLowerCase();
					if (lowerFile.startsWith(STRINGS[70]) ||
							lowerFile.startsWith(STRINGS[74]))
					{
						logUrl = file;
						
						// Opening the connection and reading its input sends one request with an
						// empty body. An unreachable log URL therefore fails here with IOException
						// rather than on the first trace.
						URLConnection uc = openPostConnection(file);
						
						uc.getInputStream().close();
						
						// With logStream null and logUrl set, trace sends every line only to the
						// URL.
						logStream = null;
					}
					else
						logStream = new PrintStream(new FileOutputStream(file, true));
				}
				else if (file == null && url != null)
				{
					String lowerUrl = url.toLowerCase();
					if (lowerUrl.startsWith(STRINGS[70]) ||
							lowerUrl.startsWith(STRINGS[74]))
					{
						logUrl = url;
						
						URLConnection uc = openPostConnection(url);
						
						uc.getInputStream().close();
						
						logStream = null;
					}
					else
						throw new PKNetException(266, STRINGS[78]);
				}
				// This is a separate if, but its condition excludes the two branches above, so at
				// most one of the three runs.
				if (file != null && url != null)
				{
					String lowerUrl = url.toLowerCase();
					if (!lowerUrl.startsWith(STRINGS[70]) &&
							!lowerUrl.startsWith(STRINGS[74]))
						throw new PKNetException(266, STRINGS[78]);
						
					logUrl = url;
					
					URLConnection uc = openPostConnection(url);
					
					uc.getInputStream().close();
							
					// With both sinks set, every trace line is written locally and also sent to
					// the URL.
					logStream = new PrintStream(new FileOutputStream(file, true));
				}
			}
			catch(IOException e)
			{
				// Any I/O failure while probing the URL or opening the file becomes error 266, and
				// logStream stays null.
				throw new PKNetException(266, STRINGS[73] + e.getMessage());
			}
		}
	}
	
	/**
	 * Selects sinks the same way as applyLogProperties, but from arguments. init calls it before
	 * its already-initialized check, so even a repeated init call changes logging. With logging
	 * false, none of the branches below run and logStream ends up null.
	 */
	private static void applyLogSettings(boolean logging, String file, String url)
	throws PKNetException
	{
		if (file != null && file.length() == 0)
			file = null;
		if (url != null && url.length() == 0)
			url = null;
		
		PrintStream previous = logStream;
		logStream = null;
			
		// With logging on and no target, lines go to System.out.
		if (logging && file == null && url == null)
		{
			logStream = System.out;
			logUrl = null;
		}
		else if (logging)
		{
			try
			{
				if (previous != null && previous != System.out)
					previous.close();
				if (file != null && url == null)
				{
					String lowerFile = file.toLowerCase();
					if (lowerFile.startsWith(STRINGS[70]) ||
							lowerFile.startsWith(STRINGS[74]))
					{
						logUrl = file;
						
						URLConnection uc = openPostConnection(file);
						
						uc.getInputStream().close();
						
						logStream = null;
					}
					else
						logStream = new PrintStream(new FileOutputStream(file, true));
				}
				else if (file == null && url != null)
				{
					String lowerUrl = url.toLowerCase();
					if (lowerUrl.startsWith(STRINGS[70]) ||
							lowerUrl.startsWith(STRINGS[74]))
					{
						logUrl = url;
						
						URLConnection uc = openPostConnection(url);
						
						uc.getInputStream().close();
						
						logStream = null;
					}
					else
						throw new PKNetException(266, STRINGS[78]);
				}
				if (file != null && url != null)
				{
					String lowerUrl = url.toLowerCase();
					if (!lowerUrl.startsWith(STRINGS[70]) &&
							!lowerUrl.startsWith(STRINGS[74]))
						throw new PKNetException(266, STRINGS[78]);
						
					logUrl = url;
					
					URLConnection uc = openPostConnection(url);
					
					uc.getInputStream().close();
							
					logStream = new PrintStream(new FileOutputStream(file, true));
				}
			}
			catch(IOException e)
			{
				throw new PKNetException(266, STRINGS[73] + e.getMessage());
			}
		}
	}

    /**
     * Get the PIN from remote url.
     * @return the text returned by the PIN server
     * @throws IOException 
     */
    public static String getPINFromURL()
    throws IOException
    {
		StringBuffer ret = new StringBuffer();
		String      data = null;
    	
		// When the property is missing, new URL(null) throws MalformedURLException, which reaches
		// the caller as an IOException.
		String         pinGeneratorUrl      = getProperty(STRINGS[134], null);
		
		URL            url                  = new URL(pinGeneratorUrl);
		URLConnection  urlConn              = url.openConnection();
		    
		// Output is enabled and the output stream is closed without any bytes written, so the
		// request is sent with an empty body before the reply is read.
		urlConn.setDoOutput(true);

		// The stored cookie, if any, is sent as a request header with the same name.
		data = getProperty(STRINGS[6],    null);

		if (data != null && data.length() > 0)
			urlConn.setRequestProperty(STRINGS[6],    data);
		
		OutputStream    out   = urlConn.getOutputStream();
		
		out.flush();
		out.close();
		        
		BufferedReader reader = new BufferedReader(new InputStreamReader(urlConn.getInputStream()));
		
		// Each line is given a newline again, so a reply of lines "a" and "b" returns "a\nb\n" and
		// an empty reply returns an empty string.
		while((data = reader.readLine()) != null) 
		{
			ret.append(data + "\n");
		}
		
		reader.close();
		
		return ret.toString();
    }

	/**
	 * Prepares a connection with caching off, both directions enabled, the stored cookie if one is
	 * set, and one fixed header. Nothing is sent until a stream is requested from the connection.
	 */
	private static URLConnection openPostConnection(String url)
	throws IOException
	{
        URL            u  = new URL(url);
        URLConnection uc = u.openConnection();
        
        // Caching is off so that every log line and probe reaches the server.
        uc.setUseCaches(false);
        
        uc.setDoInput(true);
        uc.setDoOutput(true);
        
		String data = getProperty(STRINGS[6], null);
		if (data != null && data.length() > 0)
			uc.setRequestProperty(STRINGS[6], data);
		
		uc.setRequestProperty(STRINGS[199], STRINGS[200]);
		
		return uc;
	}
	
	/**
	 * getInputStream comes first because it completes the request and makes the response headers
	 * available to updateCookie. The reply is then read to its end and closed.
	 */
	private static void drainConnection(URLConnection uc)
	throws IOException, PKNetException
	{
        InputStream in = uc.getInputStream();
        
        updateCookie(uc);
        
        while (in.read() >= 0);
        
        in.close();
	}
	
	/**
	 * Finds the signed configuration and hands it to verifySignedConfig. The location property is
	 * tried as a URL, sending the stored cookie, and as a file path if it is not a valid URL. If
	 * that fails or the property is empty, a resource on the class path is used.
	 */
	private static void loadRemoteConfig()
	throws PKNetException
	{
		URLConnection uc      = null;
		InputStream   cfgIn   = null;
		String        cfgName = null;

		// Clears the flags first, so a reload (for example through setProperty) starts from
		// nothing and only the new signer's profile turns features on.
		softwareMode = false;
		securePinEnabled = false;
		transactionEnabled = false;
		verifying = false;
		secured = false;
		offlineMode = false;
		fullAccess = false;
		externalGuiEnabled = false;
		cardMode = false;
		multiple = false;
		suppFirSoftware = false;
		pdfSign = false;
		lightMode = false;
		docXml = false;
		digest = false;
		rawSig = false;
		detached = false;
		archivingEnabled = false;
		tsDetachedEnabled = false;
		strictMode = false;
		verifyCertsEnabled = false;
		textMode = false;
		hardwareMode = false;
		remoteMode = false;
		identrustMode = false;
		requiredDriversEnabled = false;
		
		// The default is a file under the working directory, so cfgName is only empty when the
		// property is explicitly set to an empty string.
		cfgName = getProperty(STRINGS[62],
				getWorkingDir() +
				STRINGS[59]);
		
		if (cfgName != null && cfgName.length() > 0)
		{
			trace(STRINGS[68] + cfgName + STRINGS[63]);
			
			try 
			{
				try
				{
					URL url = new URL(cfgName);
					
					uc = url.openConnection();
					
					String cookie = PKNet.getProperty(STRINGS[6], null);
					
					if (cookie != null && cookie.length() > 0)
					{
						uc.setRequestProperty(STRINGS[6], cookie);
						trace(STRINGS[65]);
					}
					
					cfgIn = uc.getInputStream();
					
					// Takes in any cookie value the configuration server changed, before the
					// stream is read.
					updateCookie(uc);
				}
				catch (MalformedURLException e)
				{
					// A value that is not a valid URL is treated as a local file path.
					cfgIn = new FileInputStream(cfgName);
				}
				
				trace(STRINGS[61] + cfgName);
			}
			catch (Exception e)
			{
				errorTrace(STRINGS[57] + e.getMessage());
				// Clearing cfgName sends any failure here on to the class-path fallback below.
				cfgName = null;
			}
		}
		
		if (cfgName == null || cfgName.length() == 0)
		{
			trace(STRINGS[66]);
			// An instance is created only to reach the class loader.
			PKNet pknet = new PKNet();
			ClassLoader cl = pknet.getClass().getClassLoader();
			
			try
			{
				cfgIn = cl.getResourceAsStream(STRINGS[60]);
				
				// This throw is caught just below and only traced, so a missing resource ends in
				// error 908 after the block.
				if (cfgIn == null)
					throw new PKNetException(274, STRINGS[58]);
				
				trace(STRINGS[64]);
			}
			catch (Exception e)
			{
				errorTrace(STRINGS[57] + e.getMessage());
			}
		}
		
		// Error 908 when neither the configured source nor the bundled resource could be opened.
		if (cfgIn == null)
			throw new PKNetException(908, STRINGS[67]);

		verifySignedConfig(cfgIn);

		try
		{
			// Errors from close are ignored, since the configuration has already been verified.
			cfgIn.close();
		}
		catch (Exception e)
		{
		}
	}

	/**
	 * Verifies the signed configuration and applies it. The signer's chain must be exactly two
	 * certificates, with the issuer matching expectedFingerprint. The signer's surname, given
	 * name, subject and dates then decide the feature flags, and the signed content becomes
	 * pkNetImage.
	 */
	private static void verifySignedConfig(InputStream cfgIn)
	throws PKNetException
	{
		// verifying and initialized are forced true while the Envelope runs, because bootstrap has
		// not finished yet. The finally block restores them even if verification throws.
		boolean prevVer = verifying;
		verifying = true;
		boolean prevInit = initialized;
		initialized = true;
		Envelope verifyEnvelope = null;
		VerifyInfo verifyInfo = null;
		boolean isDetached = false;
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		String filename = null;

		try
		{
			trace("");
			trace(STRINGS[49]);

			verifyEnvelope = new Envelope(isDetached);
			verifyEnvelope.setOption(STRINGS[48], String.valueOf(1));

			// The signed content is written into baos; filename is null because the data comes
			// from the stream.
			verifyInfo = verifyEnvelope.verify(filename, cfgIn, baos);

			trace(STRINGS[30]);
			trace("");
		}
		finally
		{
			verifying = prevVer;
			initialized = prevInit;
			// Clears state the verification left in Certificates, whether it succeeded or failed.
			Certificates.reset();
		}

		int signerNo = 0;
		// A configuration with no signer is refused with 274, like any other integrity failure.
		if (verifyInfo.getSignerCount() == 0)
			throw new PKNetException(274, STRINGS[43]);

		Signer signer = verifyInfo.getSigner(signerNo);

		Chain chain = signer.getChain();

		if (chain != null)
		{
			X509Certificate[] certs = chain.getChain();

			// Only a signer directly under one CA is accepted: exactly two certificates, the
			// second being the issuer.
			if (certs == null || certs.length != 2)
				throw new PKNetException(274, STRINGS[43]);

			// The issuer's SHA fingerprint must match expectedFingerprint byte for byte, and
			// arraycompare also rejects any difference in length.
			byte[] fp = certs[1].getFingerprintSHA();
			
			if (PKNet.arraycompare(fp, 0, fp.length,
					expectedFingerprint, 0, expectedFingerprint.length) != 0)
				throw new PKNetException(274, STRINGS[43]);			

			profile = signer.getSurname();
			signerVersion = signer.getGivenName();
			customerName = signer.getCommonName();

			// Works on a copy, so signerVersion keeps the full given name while the copy is cut
			// down.
			String componentVersion = signerVersion;
			
			int flavorMarker = componentVersion.indexOf("");
			
			if (flavorMarker >= 0)
				componentVersion = componentVersion.substring(0, flavorMarker);
			
			flavorMarker = componentVersion.indexOf("");
			
			if (flavorMarker >= 0)
				componentVersion = componentVersion.substring(0, flavorMarker);
			
			while (componentVersion.lastIndexOf("") >= 0 ||
					componentVersion.lastIndexOf("") >= 0)
			{
				int lastFlavorMarker = componentVersion.lastIndexOf("");
				
				if (lastFlavorMarker < 0)
					lastFlavorMarker = componentVersion.lastIndexOf("");
				
				if (lastFlavorMarker == 0)
					componentVersion = "";
				else
					componentVersion = componentVersion.substring(0, lastFlavorMarker - 1);
			}
			
			// The shortened version must occur inside Version.getVersion(); a configuration signed
			// for another release is refused with 274.
			if (Version.getVersion().indexOf(componentVersion) < 0)
				throw new PKNetException(274, STRINGS[36]);

			// Profile rules apply only when a surname is present and the subject DN contains
			// STRINGS[42] at an index above 0; a match at index 0 does not count.
			if ((signer.getSubjectDN().indexOf(STRINGS[42]) > 0) && profile != null)
			{
				// Upper-cased so that the keyword tests below ignore case.
				profile = profile.toUpperCase();

				// A profile with this keyword is limited in time: it is refused with 274 before
				// the signer's start date or after its signing time.
				if (profile.indexOf(STRINGS[37]) >= 0)
				{
					Date now = new Date();
					if (now.before(signer.getStartDate()))
						throw new PKNetException(274, STRINGS[26]);
					if (now.after(signer.getSigningTime()))
						throw new PKNetException(274, STRINGS[27]);
				}

				// reset the flags that the profile may enable
			    textMode = false;
			    cardMode = false;
			    tsDetachedEnabled = false;
				strictMode = false;
				suppFirSoftware = false;
				externalGuiEnabled = false;
				macEnabled = false;
				
				// This keyword rejects the profile outright with 274, before any flag is granted.
				if (profile.indexOf(STRINGS[32]) >= 0)
					throw new PKNetException(274, STRINGS[29]);

				// The three keyword blocks run in order and each sets its whole group of flags, so
				// when several keywords are present the last matching block wins. For example, a
				// profile holding both STRINGS[38] and STRINGS[46] ends with the values of the
				// STRINGS[46] block.
				if (profile.indexOf(STRINGS[38]) >= 0)
				{
				    softwareMode = false;
					fullAccess = true;
				    transactionEnabled = true;
				    verifying = true;
				    secured = true;
				    offlineMode = true;
				    multiple = true;
				    docXml = false;
				    pdfSign = true;
				    lightMode = true;
				    digest = true;
				    rawSig = false;
				    detached = true;
				    archivingEnabled = true;
				    verifyCertsEnabled = true;
				    textMode = false;
				    extendedProfile = true;
				    
				    trace(STRINGS[25]);
				}

				if (profile.indexOf(STRINGS[20]) >= 0)
				{
				    softwareMode = false;
					securePinEnabled = true;
					fullAccess = true;
				    transactionEnabled = true;
				    verifying = true;
				    secured = true;
				    offlineMode = true;
				    multiple = true;
				    docXml = true;
				    suppFirSoftware = true;
				    pdfSign = true;
				    lightMode = true;
				    rawSig = true;
				    digest = true;
				    detached = true;
				    archivingEnabled = true;
				    tsDetachedEnabled = true;
				    strictMode = true;
				    verifyCertsEnabled = true;
				    
				    cardMode = true;
				    textMode = true;
				    hardwareMode = true;
					remoteMode = true;
					
					extendedProfile = true;
				    requiredDriversEnabled = true;
				    
				    trace(STRINGS[34]);
				}
								
				if (profile.indexOf(STRINGS[46]) >= 0)
				{
				    softwareMode = false;
					securePinEnabled = false;
					fullAccess = false;
				    transactionEnabled = false;
				    verifying = false;
				    secured = false;
				    offlineMode = false;
				    multiple = false;
				    docXml = false;
				    suppFirSoftware = false;
				    pdfSign = false;
				    lightMode = false;
				    rawSig = true;
				    digest = false;
				    detached = false;
				    archivingEnabled = false;
				    tsDetachedEnabled = false;
				    strictMode = false;
				    verifyCertsEnabled = false;
				    
				    cardMode = false;
				    textMode = true;
				    hardwareMode = false;
					remoteMode = false;
					
					extendedProfile = false;
				    requiredDriversEnabled = false;
				    trace(STRINGS[45]);
				}

				// An optional hex mode value inside the profile adds single features on top of the
				// block flags. A marker at index 0 is ignored, because the test is for greater
				// than 0.
				int modeMarker = profile.indexOf("");
				
				if (modeMarker > 0)
				{
					String modeStr = "";
					int modeStartIdx = modeMarker + 1;
					int modeEndIdx = profile.indexOf("", modeStartIdx);
					// Parsed as hexadecimal. A value that is not hex throws NumberFormatException,
					// which is not caught here and propagates to the caller.
					int nMode = Integer.parseInt(profile.substring(modeStartIdx, modeEndIdx), 16);
					// Each tested bit turns one flag on and adds its name to modeStr, and bit 0x40
					// is not tested. For example, A5 is 0x80+0x20+0x04+0x01, which sets
					// identrustMode, textMode, suppFirSoftware and cardMode; the rule below then
					// also sets externalGuiEnabled.
					if ((nMode & 0x01) != 0)
					{
						cardMode = true;
						modeStr += STRINGS[39];
					}
					if ((nMode & 0x02) != 0)
					{
						tsDetachedEnabled = true;
						// STRINGS[40] separates names in the traced list, so it is added only when
						// modeStr already holds a name.
						if (modeStr.length() > 0)
							modeStr += STRINGS[40];
						modeStr += STRINGS[50];
					}
					if ((nMode & 0x04) != 0)
					{
						suppFirSoftware = true;
						if (modeStr.length() > 0)
							modeStr += STRINGS[40];
						modeStr += STRINGS[31];
					}
					if ((nMode & 0x08) != 0)
					{
						externalGuiEnabled = true;
						if (modeStr.length() > 0)
							modeStr += STRINGS[40];
						modeStr += STRINGS[33];
					}
					if ((nMode & 0x10) != 0)
					{
						macEnabled = true;
						if (modeStr.length() > 0)
							modeStr += STRINGS[40];
						modeStr += STRINGS[21];
					}
					if ((nMode & 0x20) != 0)
					{
					    textMode = true;
						if (modeStr.length() > 0)
							modeStr += STRINGS[40];
						modeStr += STRINGS[41];
					}
					if ((nMode & 0x80) != 0)
					{
					    identrustMode = true;
						if (modeStr.length() > 0)
							modeStr += STRINGS[40];
						modeStr += STRINGS[28];
					}

					// identrustMode forces externalGuiEnabled on and lists it once, even when bit
					// 0x08 was absent.
					if (identrustMode && !externalGuiEnabled)
					{
						externalGuiEnabled = true;
						if (modeStr.length() > 0)
							modeStr += STRINGS[40];
						modeStr += STRINGS[33];
					}

					trace(STRINGS[19] + modeStr);
				}
			}

			// The three subject checks run whatever the profile said and overwrite the flags they
			// set, later matches winning. A subject matching both STRINGS[47] and STRINGS[33] ends
			// with softwareMode false and externalGuiEnabled true.
			if (signer.getSubjectDN().indexOf(STRINGS[47]) >= 0)
			{
			    softwareMode = true;
				fullAccess = true;
			    transactionEnabled = true;
			    verifying = true;
			    secured = true;
			    offlineMode = true;
				externalGuiEnabled = false;
			    
			    trace(STRINGS[24]);
			}

			if (signer.getSubjectDN().indexOf(STRINGS[35]) >= 0)
			{
				softwareMode = false;
				fullAccess = true;
				transactionEnabled = true;
				verifying = true;
				secured = true;
				offlineMode = true;
				externalGuiEnabled = false;
				multiple = true;
				docXml = false;
				suppFirSoftware = true;
				pdfSign = true;
				lightMode = true;
				rawSig = false;
				digest = true;
				detached = true;
				archivingEnabled = true;
				tsDetachedEnabled = true;
				verifyCertsEnabled = true;
				
				cardMode = false;
				textMode = false;
			    
			    trace(STRINGS[44]);
			}

			if (signer.getSubjectDN().indexOf(STRINGS[33]) >= 0)
			{
			    softwareMode = false;
				fullAccess = true;
				transactionEnabled = true;
				verifying = true;
				secured = true;
				offlineMode = true;
			    externalGuiEnabled = true;
				multiple = true;
				docXml = false;
				suppFirSoftware = true;
				pdfSign = true;
				lightMode = true;
				rawSig = false;
				digest = true;
				detached = true;
				archivingEnabled = true;
				tsDetachedEnabled = true;
				verifyCertsEnabled = true;

				cardMode = false;
				textMode = false;

				trace(STRINGS[23]);
			}
		}
		else
		{
			// A signer without a chain is refused with the same error as a wrong chain.
			throw new PKNetException(274, STRINGS[43]);					
		}

		// Reached only after every check has passed, so a refused configuration never replaces
		// pkNetImage.
		pkNetImage = ImageConverter.decodeImage(baos.toByteArray());
		
		// Credential mode 3 needs the MAC flag from the profile; without it the call fails with
		// 275, even though the signature was valid.
		if (CredentialFactory.getMode() == 3 && !isMACEnabled())
			throw new PKNetException(275, STRINGS[22]);		
	}
	
	/**
	 * Initialize the PKNet environment.
	 * <p>This method installs the custom security providers and initializes some internal
	 * resources.
	 * @param props Properties configuring the PKNet deployment.
	 * @throws PKNetException
	 */
	public static void init(java.util.Properties props)
	throws PKNetException
	{
		// Uses the caller's object as both m_properties and fileProperties, so runtime and saved
		// changes land in the same object. With configPath null, saveProperties writes nothing.
		trace(STRINGS[139]);
		
		// When bypassed, nothing is set up and initialized stays false.
		if (bypassed)
			return;
		// A second call is traced and ignored; Finalize must run before the settings can be
		// replaced.
		if (initialized)
		{
			errorTrace(STRINGS[138]);
			return;
		}
		m_properties = props;
		fileProperties = props;
		configPath = null;
		
		bootstrap();
		
		trace(STRINGS[140]);
	}
	
	/**
	 * 
	 * @param configPath
	 * @throws PKNetException
	 */
	public static void init(String configPath)
	throws PKNetException
	{
		// Delegates with no override for the signed configuration location.
		init(configPath, null);
	}

	/**
	 * 
	 * @param configPath
	 * @param cfgUrl
	 * @throws PKNetException
	 */
	public static void init(String configPath, String cfgUrl)
	throws PKNetException
	{
		// Delegates with logging off and no cookie or log file; the loaded properties can still
		// turn logging on when bootstrap applies them.
		init(configPath, null, cfgUrl, false, null);
	}

	/**
	 * 
	 * @param configPath
	 * @param cookies
	 * @param cfgUrl
	 * @param logging
	 * @param logFile
	 * @throws PKNetException
	 */
	public static void init(String configPath, String cookies, String cfgUrl, boolean logging, String logFile)
	throws PKNetException
	{
		// Delegates with no install directory, so one is derived from the version string.
		init(configPath, cookies, cfgUrl, logging, logFile, null);
	}
		
	/**
	 * 
	 * @param configPath
	 * @param cookies
	 * @param cfgUrl
	 * @param logging
	 * @param logFile
	 * @param installDir
	 * @throws PKNetException
	 */
	public static void init(String configPath, String cookies, String cfgUrl, boolean logging, String logFile, String installDir)
	throws PKNetException
	{
		// Applied before the initialized check, so even a repeat call that is refused switches
		// logging to these arguments.
		applyLogSettings(logging, logFile, null);
		
		trace(STRINGS[139]);
		
		if(initialized)
		{
			errorTrace(STRINGS[138]);
			return;
		}
		
		// Fresh stores on every successful call, so nothing from a session closed by Finalize
		// survives.
		m_properties = new Properties();
		fileProperties = new Properties();
		
		PKNet.configPath = configPath;

		// These values are set before the file is loaded, so a configuration file holding the same
		// keys overrides the arguments. cookies and cfgUrl are set after loading and so win over
		// the file.
		m_properties.setProperty(STRINGS[69], logging ? STRINGS[9] : STRINGS[72]);
		
		if (logFile != null && logFile.length() > 0)
			m_properties.setProperty(STRINGS[75], logFile);
			
		// A caller directory goes through a prefix check. Without one, the directory becomes
		// STRINGS[197] followed by a leading part of the version string.
		if (installDir != null && installDir.length() > 0)
		{
			if (!installDir.startsWith(""))
				installDir = "" + installDir;
			PKNet.installDir = installDir;
		}
		else
		{
			String tmpInstallDir = Version.getVersion();
			int firstSlashIdx = tmpInstallDir.indexOf("", tmpInstallDir.indexOf("") + 1);
			PKNet.installDir = STRINGS[197] + tmpInstallDir.substring(0, firstSlashIdx);
		}
		
		// Recorded so that code reading the properties later sees the chosen directory.
		m_properties.setProperty(STRINGS[196], PKNet.installDir);

		InputStream in = null;

		if (configPath != null && configPath.length() > 0)
		{
			try
			{
				// A path containing any of four markers is opened as a URL; anything else is read
				// as a local file.
				if (configPath.indexOf(STRINGS[70]) >= 0 ||
						configPath.indexOf(STRINGS[74]) >= 0 ||
						configPath.indexOf(STRINGS[172]) >= 0 ||
						configPath.indexOf(STRINGS[170]) >= 0)
				{
					URL url = new URL(configPath);
					
					trace(STRINGS[194] + url.toString());
					
					URLConnection uc = url.openConnection();
				
					in = uc.getInputStream();
				}
				else
				{
					trace(STRINGS[198] + configPath);
					in = new FileInputStream(configPath);
				}
				
				if (in != null)
				{
					// The source is read twice, once into m_properties and once into
					// fileProperties. The saved copy then holds only what the source contained and
					// none of the overrides added at runtime.
					m_properties.load(in);
					in.close();
				}

				if (configPath.indexOf(STRINGS[70]) >= 0 ||
						configPath.indexOf(STRINGS[74]) >= 0 ||
						configPath.indexOf(STRINGS[172]) >= 0 ||
						configPath.indexOf(STRINGS[170]) >= 0)
				{
					URL url = new URL(configPath);
					
					trace(STRINGS[194] + url.toString());
					
					URLConnection uc = url.openConnection();
				
					in = uc.getInputStream();
				}
				else
				{
					trace(STRINGS[198] + configPath);
					in = new FileInputStream(configPath);
				}
				
				if (in != null)
				{
					fileProperties.load(in);
					
					PKNet.configPath = configPath;
					
					in.close();
				}
			}
			catch (Exception e)
			{
				// Any failure reading an explicit path is fatal, unlike the probing in the other
				// branch.
				throw new PKNetException(266, STRINGS[192] + e.getMessage());
			}
		}
		else
		{
			// Without a path, four candidate files are tried in order: installDir alone, then
			// installDir under the directories named by three system properties, the last with an
			// extra STRINGS[187] level. The first that loads wins.
			String[] fileNameChecks =
			{
				"" + PKNet.installDir + File.separator +
				configFileName,
				
				System.getProperty(STRINGS[190], "") +
				PKNet.installDir + File.separator +
				configFileName,
				
				System.getProperty(STRINGS[79], "") +
				PKNet.installDir + File.separator +
				configFileName,

				System.getProperty(STRINGS[191], "") +
				PKNet.installDir +
				File.separator + STRINGS[187] +
				File.separator + configFileName
			};
			
			// Failures are silent, so when no file is found both stores hold only the values set
			// above.
			for (int ckIdx = 0; ckIdx < fileNameChecks.length; ++ckIdx)
			{
				errorTrace(STRINGS[193] + fileNameChecks[ckIdx] + STRINGS[189]);
				
				try
				{
					in = new FileInputStream(fileNameChecks[ckIdx]);
						
					m_properties.load(in);
					
					in.close();
					
					in = new FileInputStream(fileNameChecks[ckIdx]);
					
					fileProperties.load(in);
					
					PKNet.configPath = fileNameChecks[ckIdx];
					
					in.close();
					
					errorTrace(STRINGS[195] + fileNameChecks[ckIdx] + STRINGS[188]);
					
					break;
				}
				catch (Exception e)
				{
				}
			}
		}
		
		// after the (optional) load from a URL or file
		if (PKNet.configPath == null || PKNet.configPath.length() == 0)
			PKNet.configPath = getWorkingDir() +
			 File.separator + configFileName;
		
		// Stored after the file load, so the argument overrides any cookie in the file.
		if (cookies != null && cookies.length() > 0)
			m_properties.setProperty(STRINGS[6], cookies);
		
		// Overrides the signed configuration location that loadRemoteConfig reads.
		if (cfgUrl != null && cfgUrl.length() > 0)
			m_properties.setProperty(STRINGS[62], cfgUrl);
							
		bootstrap();
		
		trace(STRINGS[140]);
	}
		
	/**
	 * 
	 * @param configPath
	 * @param cookies
	 * @param cfgUrl
	 * @param logging
	 * @param logFile
	 * @param logTarget
	 * @param installDir
	 * @throws PKNetException
	 */
	public static void init(String configPath, String cookies, String cfgUrl, boolean logging, String logFile, String logTarget, String installDir)
	throws PKNetException
	{
		// Delegates with the class default PIN mode.
		init(configPath, cookies, cfgUrl, logging, logFile, logTarget, installDir, defaultPinMode);
	}
	
	/**
	 * 
	 * @param configPath
	 * @param cookies
	 * @param cfgUrl
	 * @param logging
	 * @param logFile
	 * @param logTarget
	 * @param installDir
	 * @param pinMode
	 * @throws PKNetException
	 */
	public static void init(String configPath, String cookies, String cfgUrl, boolean logging, String logFile, String logTarget, String installDir, int pinMode)
	throws PKNetException
	{
		// Unlike the six-argument form, this also passes logTarget, so a remote log URL takes
		// effect from the start.
		applyLogSettings(logging, logFile, logTarget);
		
		trace(STRINGS[139]);
		
		if (initialized)
		{
			errorTrace(STRINGS[138]);
			return;
		}
		
		m_properties = new Properties();
		fileProperties = new Properties();
		
		PKNet.configPath = configPath;

		m_properties.setProperty(STRINGS[69], logging ? STRINGS[9] : STRINGS[72]);
		
		if (logFile != null && logFile.length() > 0)
			m_properties.setProperty(STRINGS[75], logFile);
		// Stored so that applyLogProperties in bootstrap keeps the same remote target.
		if (logTarget != null && logTarget.length() > 0)
			m_properties.setProperty(STRINGS[77], logTarget);

		if (installDir != null && installDir.length() > 0)
		{
			if (!installDir.startsWith(""))
				installDir = "" + installDir;
			PKNet.installDir = installDir;
		}
		else
		{
			String tmpInstallDir = Version.getVersion();
			int firstSlashIdx = tmpInstallDir.indexOf("", tmpInstallDir.indexOf("") + 1);
			PKNet.installDir = STRINGS[197] + tmpInstallDir.substring(0, firstSlashIdx);
		}
		
		m_properties.setProperty(STRINGS[196], PKNet.installDir);
		
		InputStream in = null;

		if (configPath != null && configPath.length() > 0)
		{
			try
			{
				if (configPath.indexOf(STRINGS[70]) >= 0 ||
						configPath.indexOf(STRINGS[74]) >= 0 ||
						configPath.indexOf(STRINGS[172]) >= 0 ||
						configPath.indexOf(STRINGS[170]) >= 0)
				{
					URL url = new URL(configPath);
					
					trace(STRINGS[194] + url.toString());
					
					URLConnection uc = url.openConnection();
				
					in = uc.getInputStream();
				}
				else
				{
					trace(STRINGS[198] + configPath);
					in = new FileInputStream(configPath);
				}
				
				if (in != null)
				{
					m_properties.load(in);
					in.close();
				}
				
				if (configPath.indexOf(STRINGS[70]) >= 0 ||
					configPath.indexOf(STRINGS[74]) >= 0 ||
					configPath.indexOf(STRINGS[172]) >= 0 ||
					configPath.indexOf(STRINGS[170]) >= 0)
				{
					URL url = new URL(configPath);
					
					trace(STRINGS[194] + url.toString());
					
					URLConnection uc = url.openConnection();
				
					in = uc.getInputStream();
				}
				else
				{
					trace(STRINGS[198] + configPath);
					in = new FileInputStream(configPath);
				}
				
				if (in != null)
				{
					fileProperties.load(in);
					PKNet.configPath = configPath;
					in.close();
				}
			}
			catch (Exception e)
			{
				throw new PKNetException(266, STRINGS[192] + e.getMessage());
			}
		}
		else
		{
			// The secure properties are loaded only in URL PIN mode and only when no explicit path
			// was given, before the main configuration is probed.
			if(pinMode == PIN_2NDAUTH_MODE_URL)
				loadSecureProperties();
			
			String[] fileNameChecks =
			{
					"" + PKNet.installDir + File.separator +
					configFileName,
					
					System.getProperty(STRINGS[190], "") +
					PKNet.installDir + File.separator +
					configFileName,
					
					System.getProperty(STRINGS[79], "") +
					PKNet.installDir + File.separator +
					configFileName,

					System.getProperty(STRINGS[191], "") +
					PKNet.installDir +
					File.separator + STRINGS[187] +
					File.separator + configFileName
			};
			
			for (int ckIdx = 0; ckIdx < fileNameChecks.length; ++ckIdx)
			{
				errorTrace(STRINGS[193] + fileNameChecks[ckIdx] + STRINGS[189]);
				try
				{
					in = new FileInputStream(fileNameChecks[ckIdx]);
						
					m_properties.load(in);
					
					in.close();
					
					in = new FileInputStream(fileNameChecks[ckIdx]);
					
					fileProperties.load(in);
					
					PKNet.configPath = fileNameChecks[ckIdx];
					
					in.close();
					
					errorTrace(STRINGS[195] + fileNameChecks[ckIdx] + STRINGS[188]);
					
					break;
				}
				catch (Exception e)
				{
				}
			}
		}
		
		// after the (optional) load from a URL or file
		if (PKNet.configPath == null || PKNet.configPath.length() == 0)
			PKNet.configPath = getWorkingDir() +
			File.separator + configFileName;
		
		if (cookies != null && cookies.length() > 0)
			m_properties.setProperty(STRINGS[6], cookies);
		
		if (cfgUrl != null && cfgUrl.length() > 0)
			m_properties.setProperty(STRINGS[62], cfgUrl);
				
		bootstrap();
		
		trace(STRINGS[140]);
	}

	/**
	 * Finalize the PKNet environment.
	 * <p> Should be the last call of the PKNet environment
	 */
	public static void Finalize()
	{
		// Finalizes and drops the credentials, clears the property stores and configPath, and
		// resets initialized so that init can run again. Feature flags, log sinks and
		// secondaryProperties are left unchanged.
		trace(STRINGS[1]);
		
		if (bypassed)
			return;
		if (credentials != null)
			credentials.Finalize();
		credentials = null;
		
		m_properties = null;
		fileProperties = null;
		configPath = null;
		
		initialized = false;
		trace(STRINGS[0]);
	}
	
	/**
	 * Check if the PKNet environment has been initialized
	 * @return True if the PKNet context has been initialized
	 */
	public static boolean isInitialized()
	{
		return initialized;
	}
	
	/**
	 * Return the PKNet product image
	 * @return the BufferedImage object carried in the signed configuration
	 */
	public static BufferedImage getPkNetImage()
	{
		return pkNetImage;
	}
	
	/**
	 * Checks if the token is present
	 * @return True if the token is present
	 * @throws PKNetException If a unexpected error occurs while checking for the token presence
	 */
	public static boolean isTokenPresent()
	throws PKNetException
	{
		// Credentials are created on first use. When bypassed, none are created here and whatever
		// object is already set is used.
		if (!bypassed && credentials == null)
			credentials = CredentialFactory.create();
		
		return credentials.isTokenPresent();
	}
	
	/**
	 * Asks for Token PIN according to the PIN caching schema in use
	 * @return True if PIN information retrieved successfully
	 * @throws PKNetException
	 */
	public static boolean AskPIN()
	throws PKNetException
	{
		if (!bypassed && credentials == null)
			credentials = CredentialFactory.create();
		
		return credentials.AskPIN();
	}
	
	/**
	 * Trace a message into the PKNet trace stream
	 * @param s the message to trace
	 */
	public static void trace(String s)
	{
		// Returns at once when neither a local stream nor a log URL is set, so no timestamp is
		// formatted.
		if (logStream == null && logUrl == null)
			return;
			
		// posted records whether a remote body was opened that still has to be flushed and its
		// reply read.
		boolean posted = (logUrl != null);
		URLConnection logConn = null;
		
	    Date currentDate = new Date();
	    // The timestamp uses the JVM default locale, not the SDK locale field. A line is made of
	    // the timestamp, STRINGS[133], the thread name, STRINGS[133] and the message.
	    DateFormat fmt    = DateFormat.getDateTimeInstance(DateFormat.LONG, DateFormat.FULL);
	    String line =  fmt.format(currentDate)
	    	+ STRINGS[133]
	    	+ Thread.currentThread().getName()
	    	+ STRINGS[133]
	    	+ s;
	   
	    // With both sinks set, the line is written locally first and then sent over a new
	    // connection.
	    if (logUrl != null && logStream != null)
		{
	    	try
	    	{
	    		logStream.println(line);
	    		// Every line opens its own connection, so each message is one request.
	    		logConn = openPostConnection(logUrl);
	    		remoteLogStream = new PrintStream(logConn.getOutputStream());
	    		remoteLogStream.println(line);
	    	}
		    catch (Exception e)
		    {
		    	// After a remote failure, later lines go to System.out and the reply step is
		    	// skipped for this line.
		    	posted = false;
		    	logStream = System.out;
		    }
	    }
		if (logUrl == null && logStream != null)
	    	logStream.println(line);

		if (logUrl != null && logStream == null)
		{
			try
			{
				logConn = openPostConnection(logUrl);
				remoteLogStream = new PrintStream(logConn.getOutputStream());
				remoteLogStream.println(line);
			}
			catch(Exception e)
			{
				posted = false;
				logStream = System.out;
			}
		}
		
		// Closing the body sends the request. The reply is read through drainConnection, which
		// also updates the cookie, and errors while reading it are ignored.
		if (logUrl != null && posted)
		{
			remoteLogStream.flush();
    		remoteLogStream.close();
			
    		// process the reply
    		try
    		{
				drainConnection(logConn);
    		}
    		catch (Exception e)
    		{
    		}
		}
	}

	/**
	 * Trace error message into the PKNet error trace stream
	 * @param s the message to trace
	 */
	public static void errorTrace(String s)
	{
		// Routes lines the same way as trace, but without the early return; when no sink is set,
		// none of the branches below apply and nothing is written.
		boolean posted = (logUrl != null);
		URLConnection logConn = null;
		
	    Date currentDate = new Date();
	    DateFormat fmt    = DateFormat.getDateTimeInstance(DateFormat.LONG, DateFormat.FULL);
	    String line =  fmt.format(currentDate)
	    	+ STRINGS[133]
	    	+ Thread.currentThread().getName()
	    	+ STRINGS[133]
	    	+ s;
	   
	    if (logUrl != null && logStream != null)
		{
	    	try
	    	{
	    		logStream.println(line);
	    		logConn = openPostConnection(logUrl);
	    		remoteLogStream = new PrintStream(logConn.getOutputStream());
	    		remoteLogStream.println(line);
	    	}
		    catch (Exception e)
		    {
		    	posted = false;
		    	logStream = System.out;
		    }
	    }
	    
		if (logUrl == null && logStream != null)
		{
			logStream.println(line);
		}
		
		if (logUrl != null && logStream == null)
		{
			try
			{
				logConn = openPostConnection(logUrl);
				remoteLogStream = new PrintStream(logConn.getOutputStream());
				remoteLogStream.println(line);
			}
			catch (Exception e)
			{
				posted = false;
				logStream = System.out;
			}
		}
		
		if (logUrl != null && posted)
		{
			remoteLogStream.flush();
    		remoteLogStream.close();
			
    		// process the reply
    		try
    		{
				drainConnection(logConn);
    		}
    		catch (Exception e)
    		{
    		}			
		}
	}

	/**
	 * Trace an error message and a stack trace of an exception
	 * @param s Message to trace
	 * @param e Exception to log from which a stack trace is presented to the log output
	 */
	public static void errorTrace(String s, Exception e)
	{
		// Unlike the one-argument form, this always writes the message and stack trace somewhere.
		// A failed remote post falls back to System.out, and with no sink at all the output also
		// goes to System.out.
		PrintStream tr = null;
		URLConnection uc = null;
		
	    Date currentDate = new Date();
	    DateFormat fmt    = DateFormat.getDateTimeInstance(DateFormat.LONG, DateFormat.FULL);
	    String line =  fmt.format(currentDate)
	    	+ STRINGS[133]
	    	+ Thread.currentThread().getName()
	    	+ STRINGS[133]
	    	+ s;
	    
	    if (logUrl != null)
	    {
		    try
		    {
		    	uc = openPostConnection(logUrl);
		    	
		    	tr = new PrintStream(uc.getOutputStream());
				tr.println(line);
				tr.println();
				e.printStackTrace(tr);
		    	tr.flush();
		    	tr.close();
		    	// The reply is read at once, and any error while reading it is ignored.
		    	try { drainConnection(uc); } catch (Exception e1) { }
		    }
		    catch (Exception ex)
		    {
		    	System.out.println(line);
		    	System.out.println();
		    	e.printStackTrace(System.out);	    		
		    }
	    }
		
		if (logStream != null)
		{
	    	// Written in addition to any remote post.
	    	tr = logStream;
			tr.println(line);
			tr.println();
			e.printStackTrace(tr);
		}
		
		if (logStream == null && logUrl == null)
		{
			tr = System.out;
	    	tr.println(line);
			tr.println();
			e.printStackTrace(tr);
		}
	}
		
	/**
	 * Asks for Token PIN according to the PIN caching schema in use
	 * @return Token PIN after a successful login
	 * @throws PKNetException
	 */
	public static String getPIN()
	throws PKNetException
	{
		// Returns null without showing the dialog when AskPIN returns false. Otherwise the dialog
		// opens with prompt mode 0, and an empty or missing answer raises 771 unless bypassed.
		if (!bypassed && credentials == null)
			credentials = CredentialFactory.create();
		if (!credentials.AskPIN())
			return null;
		
		String pin = (new PINDialog()).getPIN(0);
		
		if (bypassed)
			return pin;
		if (pin == null || pin.length() == 0)
			throw new PKNetException(771, STRINGS[174]);
		
		return pin;
	} 
	
	/**
	 * Same as getPIN() but passes initPrompt to the dialog.
	 */
	public static String getPIN(int initPrompt)
	throws PKNetException
	{
		if (!bypassed && credentials == null)
			credentials = CredentialFactory.create();
		if (!credentials.AskPIN())
			return null;
		
		String pin = (new PINDialog()).getPIN(initPrompt);
		
		if (bypassed)
			return pin;
		if (pin == null || pin.length() == 0)
			throw new PKNetException(771, STRINGS[174]);
		
		return pin;
	} 

	/**
	 * Parses the string property as a decimal int. An empty or missing value gives defaultValue,
	 * and a non-numeric one throws NumberFormatException.
	 */
	public static int getProperty(String key, int defaultValue)
	{
		String property = getProperty(key, null);
		if (property != null && property.length() != 0)
			return Integer.parseInt(property);
		return defaultValue;
	}

	/**
	 * True only for STRINGS[10] or STRINGS[9] in any letter case. Any other non-empty value is
	 * false, and an empty or missing one gives defaultValue.
	 */
	public static boolean getProperty(String key, boolean defaultValue)
	{
		String property = getProperty(key, null);
		if (property != null && property.length() != 0)
		{
			if (property.compareToIgnoreCase(STRINGS[10]) != 0 && property.compareToIgnoreCase(STRINGS[9]) != 0)
				return false;
			return true;
		}
		return defaultValue;
	}

	/**
	 * Reads m_properties with two extra rules: five keys return an empty string unless textMode is
	 * on, and two keys translate named values into small numbers.
	 */
	public static String getProperty(String key, String defaultValue)
	{
		// Before init, or after Finalize, every lookup returns defaultValue.
		if (m_properties == null)
			return defaultValue;
		
		String property = m_properties.getProperty(key, defaultValue);
		if (property == null)
			return property;
		
		// The hidden keys are matched ignoring case, while the translations below compare keys and
		// values exactly.
		if (!isTextMode() && (key.compareToIgnoreCase(STRINGS[146]) == 0 || key.compareToIgnoreCase(STRINGS[144]) == 0
				|| key.compareToIgnoreCase(STRINGS[143]) == 0 || key.compareToIgnoreCase(STRINGS[142]) == 0
				|| key.compareToIgnoreCase(STRINGS[141]) == 0))
		{
			trace(STRINGS[145]);
			return "";
		}
		
		// Key STRINGS[18] maps two names to "1" and "2", and key STRINGS[17] maps four names to
		// "0" to "3". Other values pass through, so a number already stored is returned as it is.
		if (key.compareTo(STRINGS[18]) == 0)
		{
			if (property.compareTo(STRINGS[13]) == 0)
				return String.valueOf(1);
			if (property.compareTo(STRINGS[14]) == 0)
				return String.valueOf(2);
		}
		else if (key.compareTo(STRINGS[17]) == 0)
		{
			if (property.compareTo(STRINGS[16]) == 0)
				return String.valueOf(0);
			if (property.compareTo(STRINGS[12]) == 0)
				return String.valueOf(1);
			if (property.compareTo(STRINGS[11]) == 0)
				return String.valueOf(2);
			if (property.compareTo(STRINGS[15]) == 0)
				return String.valueOf(3);
		}
		return property;
	}

	/**
	 * Reads the saved stores. A secure key comes from secondaryProperties when that store is
	 * loaded, falling back to defaultValue if absent there, and every other key comes from
	 * fileProperties. It applies the same value translations as getProperty but not the text-mode
	 * hiding.
	 */
	public static String getPropertySave(String key, String defaultValue)
	{
		if (secondaryProperties != null)
		{
			String property = secondaryProperties.getProperty(key, defaultValue);
			for (int i = 0; i < secureKeys.length; i++)
			{
				if (key.compareTo(secureKeys[i]) == 0)
					return property;
			}
		}
		
		// Keys not found fall back to defaultValue, which may itself be null.
		String property = fileProperties.getProperty(key, defaultValue);
		if (property == null)
			return property;
		
		if (key.compareTo(STRINGS[18]) == 0)
		{
			if (property.compareTo(STRINGS[13]) == 0)
				return String.valueOf(1);
			if (property.compareTo(STRINGS[14]) == 0)
				return String.valueOf(2);
		}
		else if (key.compareTo(STRINGS[17]) == 0)
		{
			if (property.compareTo(STRINGS[16]) == 0)
				return String.valueOf(0);
			if (property.compareTo(STRINGS[12]) == 0)
				return String.valueOf(1);
			if (property.compareTo(STRINGS[11]) == 0)
				return String.valueOf(2);
			if (property.compareTo(STRINGS[15]) == 0)
				return String.valueOf(3);
		}
		return property;
	}

	/**
	 * Changes only m_properties and saves nothing; a null value removes the key. Some keys,
	 * compared upper-cased, trigger follow-up work at once.
	 */
	public static void setProperty(String key, String value)
	throws PKNetException
	{
		if (m_properties == null)
			return;
		
		if (value != null)
			m_properties.setProperty(key, value);
		else if (m_properties.containsKey(key))
			m_properties.remove(key);
		
		String upperKey = key.toUpperCase();
		
		// One key reloads and re-verifies the signed configuration, recomputing the feature flags.
		// The log keys rebuild the sinks, two keys refresh the certificate store and cache, and
		// the locale key re-reads the locale.
		if (upperKey.compareTo(STRINGS[160]) == 0)
			loadRemoteConfig();
		else if (upperKey.compareTo(STRINGS[162]) == 0 || upperKey.compareTo(STRINGS[159]) == 0
				|| upperKey.compareTo(STRINGS[165]) == 0)
			applyLogProperties();
		else if (upperKey.compareTo(STRINGS[161]) == 0)
			Certificates.refreshStore(true);
		else if (upperKey.compareTo(STRINGS[166]) == 0)
			Certificates.refreshCache(true);
		else if (upperKey.compareTo(STRINGS[164]) == 0)
			applyLocale();
		else if (upperKey.compareTo(STRINGS[163]) == 0)
		{
			// The decrypted URL is stored under STRINGS[163] itself. A key given with other letter
			// case therefore also keeps the raw value under that spelling.
			String decrypted = decryptUrlPassword(value);
			m_properties.setProperty(STRINGS[163], decrypted);
		}
	}

	/**
	 * Merges changes announced in a response header into the stored cookie property. Only names
	 * already present in the stored cookie are updated, new names in the reply are ignored, and
	 * nothing is stored unless a value actually changed.
	 */
	public static void updateCookie(URLConnection uc)
	throws PKNetException
	{
		String cookie = getProperty(STRINGS[6], null);
		if (cookie == null || cookie.length() == 0)
			return;
		
		String headerField = uc.getHeaderField(STRINGS[4]);
		if (headerField == null || headerField.length() == 0)
			return;
		
		// Skipped when logs go to a URL, since errorTrace would then post again and its reply
		// would come back through this method.
		if (logUrl == null)
			errorTrace(STRINGS[7]);
		
		Properties cookies = new Properties();
		String[] pairs = cookie.split("");
		
		if (pairs == null || pairs.length < 1)
			throw new PKNetException(898, STRINGS[5]);
		
		for (int i = 0; i < pairs.length; i++)
		{
			pairs[i] = pairs[i].trim();
			String[] pair = pairs[i].split("");
			// A part that does not split into exactly a name and a value is kept with an empty
			// value.
			if (pair != null && pair.length == 2)
				cookies.setProperty(pair[0], pair[1]);
			else
				cookies.setProperty(pairs[i], "");
		}
		
		String[] received = headerField.split("");
		boolean changed = false;
		
		if (received != null && received.length >= 1)
		{
			for (int i = 0; i < received.length; i++)
			{
				received[i] = received[i].trim();
				String[] pair = received[i].split("");
				if (pair != null && pair.length == 2)
				{
					String current = cookies.getProperty(pair[0]);
					// Values are compared exactly, so a repeated unchanged value does not mark the
					// cookie as changed.
					if (current != null && current.compareTo(pair[1]) != 0)
					{
						cookies.setProperty(pair[0], pair[1]);
						changed = true;
					}
				}
			}
		}
		
		if (changed)
		{
			boolean first = true;
			// The header is rebuilt in the Properties hash order, which can differ from the
			// original order of the pairs.
			Enumeration keys = cookies.keys();
			while (keys.hasMoreElements())
			{
				String name = (String) keys.nextElement();
				String value = cookies.getProperty(name);
				if (first)
					headerField = name + "" + value;
				else
					headerField = headerField + "" + name + "" + value;
				first = false;
			}
			
			if (logUrl == null)
				errorTrace(STRINGS[8]);
			
			// Stored through setProperty, so the next request sends the new value; nothing is
			// written to disk.
			setProperty(STRINGS[6], headerField);
		}
	}

	/**
	 * Reads the locale property; an empty or missing value restores the JVM default.
	 */
	protected static void applyLocale()
	throws PKNetException
	{
		setLocale(getProperty(STRINGS[201], null));
	}

	/**
	 * Splits the name on STRINGS[137]: one part is a language, two add a country and three add a
	 * variant. More than three parts is error 898, and a null or empty name restores the JVM
	 * default.
	 */
	public static void setLocale(String localeName)
	throws PKNetException
	{
		if (localeName != null && localeName.length() != 0)
		{
			String[] parts = localeName.split(STRINGS[137]);
			if (parts.length == 1)
				locale = new Locale(parts[0]);
			else if (parts.length == 2)
				locale = new Locale(parts[0], parts[1]);
			else if (parts.length == 3)
				locale = new Locale(parts[0], parts[1], parts[2]);
			else
				throw new PKNetException(898, STRINGS[135]);
		}
		else
			locale = Locale.getDefault();
		
		trace(STRINGS[136] + locale.toString());
	}

	public static Locale getLocale()
	{
		return locale;
	}

	/**
	 * Stores a value in the saved configuration and writes the file at once. m_properties is not
	 * touched, so getProperty keeps the old value until the next init.
	 */
	public static void setPropertySave(String key, String value)
	throws PKNetException
	{
		boolean secure = false;
		
		if (value != null)
		{
			if (secondaryProperties != null)
			{
				for (int i = 0; i < secureKeys.length; i++)
				{
					if (key.compareTo(secureKeys[i]) == 0)
					{
						// A secure key goes only to secondaryProperties and its file. With no
						// secondary store loaded, it is handled like any other key.
						secondaryProperties.setProperty(key, value);
						secure = true;
					}
				}
			}
			if (!secure)
				fileProperties.setProperty(key, value);
		}
		else if (fileProperties.containsKey(key))
			fileProperties.remove(key);
		
		// loadRemoteConfig reads its location from m_properties, not from the value saved here.
		if (key.toUpperCase().compareTo(STRINGS[160]) == 0)
			loadRemoteConfig();
		
		if (secure)
			saveProperties(securePath, secondaryProperties);
		else
			saveProperties(configPath, fileProperties);
	}

	/**
	 * Writes a store to a local file, creating missing parent directories. A null path does
	 * nothing, and paths containing any of the four URL markers are only traced, never written.
	 */
	private static void saveProperties(String path, Properties props)
	throws PKNetException
	{
		if (path == null)
			return;
		
		try
		{
			if (path.indexOf(STRINGS[70]) < 0 && path.indexOf(STRINGS[74]) < 0
					&& path.indexOf(STRINGS[172]) < 0 && path.indexOf(STRINGS[170]) < 0)
			{
				File parentFile = new File(path).getParentFile();
				if (!parentFile.exists())
				{
					try
					{
						parentFile.mkdirs();
					}
					catch (Exception e)
					{
						throw new PKNetException(266, STRINGS[171] + e.getMessage());
					}
				}
				// The file is overwritten in full with the current store, so comments and key
				// order in the old file are lost.
				OutputStream out = new FileOutputStream(path);
				props.store(out, null);
				out.close();
			}
			else
				trace(STRINGS[169]);
		}
		catch (Exception e)
		{
			// Any failure, including one from store, surfaces as 266.
			throw new PKNetException(266, STRINGS[173] + e.getMessage());
		}
	}

	/**
	 * Creates the credentials on first use and returns the shared instance; Finalize drops it.
	 */
	public static ICredentials GetCredentials()
	throws PKNetException
	{
		if (!bypassed && credentials == null)
			credentials = CredentialFactory.create();
		
		return credentials;
	}

	public static String getCustomerName()
	{
		return customerName;
	}

	protected static boolean isSoftwareMode()
	{
		return softwareMode;
	}

	protected static boolean isFullAccess()
	{
		return fullAccess;
	}

	protected static boolean isVerifying()
	{
		return verifying;
	}

	protected static boolean isSecured()
	{
		return secured;
	}

	protected static boolean isOfflineMode()
	{
		return offlineMode;
	}

	protected static boolean isCardMode()
	{
		return cardMode;
	}

	protected static boolean isTextMode()
	{
		return textMode;
	}

	public static boolean isIdentrustMode()
	{
		return identrustMode;
	}

	protected static boolean isHardwareMode()
	{
		return hardwareMode;
	}

	protected static boolean isExtendedProfile()
	{
		return extendedProfile;
	}

	protected static boolean isRemoteMode()
	{
		return remoteMode;
	}

	protected static boolean isRequiredDriversEnabled()
	{
		return requiredDriversEnabled;
	}

	public static boolean isSecurePINEnabled()
	{
		return securePinEnabled;
	}

	public static boolean isTransactionEnabled()
	{
		return transactionEnabled;
	}

	public static boolean isExternalGUIEnabled()
	{
		return externalGuiEnabled;
	}

	public static boolean isMACEnabled()
	{
		return macEnabled;
	}

	public static boolean isSuppFirSoftware()
	{
		return suppFirSoftware;
	}

	/**
	 * Reports lightMode, which verifySignedConfig sets together with the other profile flags.
	 */
	public static boolean isStream()
	{
		return lightMode;
	}

	public static boolean isMultiple()
	{
		return multiple;
	}

	public static boolean isPDFSign()
	{
		return pdfSign;
	}

	public static boolean isDigest()
	{
		return digest;
	}

	public static boolean isRawSig()
	{
		return rawSig;
	}

	public static boolean isDocXML()
	{
		return docXml;
	}

	public static boolean isDetached()
	{
		return detached;
	}

	public static boolean isArchivingEnabled()
	{
		return archivingEnabled;
	}

	public static boolean isTSDetchedEnabled()
	{
		return tsDetachedEnabled;
	}

	protected static boolean isStrictMode()
	{
		return strictMode;
	}

	public static boolean isVerifyCertsEnabled()
	{
		return verifyCertsEnabled;
	}

	public static void setotpPIN(boolean enabled)
	{
		otpPin = enabled;
	}

	public static boolean isOTPPIN()
	{
		return otpPin;
	}

	/**
	 * Installs the native libraries and their configuration files in the working directory.
	 * @throws PKNetException
	 */
	protected static void install()
	throws PKNetException
	{
		// Makes install progress visible: when no sink is set, trace output goes to System.out
		// from here on.
		if (logStream == null && logUrl == null)
			logStream = System.out;
		
		trace(STRINGS[85]);
		
		// The credential mode picks the library, token configuration and wrapper resources. Only
		// modes 1, 2 and 3 are handled, and only mode 3 also installs the key chain library.
		int mode = CredentialFactory.getMode();
		String libDir = getWorkingDir() + workingSubDir;
		trace(STRINGS[96] + libDir);
		
		String cfgFileName = STRINGS[88];
		String extraFileName = STRINGS[99];
		String tokenCfgPath = null;
		String keyChainLibName = null;
		String libName;
		String tokenCfgName;
		String wrapperName;
		String wrapperExtraName;
		
		switch (mode)
		{
			case 1:
				libName = STRINGS[111];
				tokenCfgName = STRINGS[95];
				wrapperName = STRINGS[89];
				wrapperExtraName = STRINGS[91];
				break;
			case 2:
				libName = STRINGS[102];
				tokenCfgName = STRINGS[120];
				wrapperName = STRINGS[109];
				wrapperExtraName = STRINGS[98];
				break;
			case 3:
				libName = STRINGS[83];
				tokenCfgName = STRINGS[117];
				wrapperName = STRINGS[125];
				wrapperExtraName = STRINGS[82];
				keyChainLibName = STRINGS[87];
				break;
			default:
				throw new PKNetException(272, STRINGS[123]);
		}
		
		// Every required resource is opened before anything is written, so a missing one fails
		// with 272 without leaving partial files.
		ClassLoader cl = PKNet.class.getClassLoader();
		
		InputStream libIn = cl.getResourceAsStream(libName);
		if (libIn == null)
			throw new PKNetException(272, STRINGS[127]);
		
		InputStream tokenCfgIn = null;
		if (tokenCfgName != null && tokenCfgName.length() > 0)
		{
			tokenCfgIn = cl.getResourceAsStream(tokenCfgName);
			if (tokenCfgIn == null)
				throw new PKNetException(272, STRINGS[130]);
		}
		
		InputStream wrapperExtraIn = null;
		InputStream keyChainIn = null;
		
		InputStream wrapperIn = cl.getResourceAsStream(wrapperName);
		if (wrapperIn == null)
			throw new PKNetException(272, STRINGS[81]);
		
		if (wrapperExtraName != null && wrapperExtraName.length() > 0)
		{
			wrapperExtraIn = cl.getResourceAsStream(wrapperExtraName);
			if (wrapperExtraIn == null)
				throw new PKNetException(272, STRINGS[131]);
		}
		
		if (keyChainLibName != null && keyChainLibName.length() > 0)
		{
			keyChainIn = cl.getResourceAsStream(keyChainLibName);
			if (keyChainIn == null)
				throw new PKNetException(272, STRINGS[132]);
		}
		
		// The extra file is optional; its absence is only traced.
		InputStream extraIn = cl.getResourceAsStream(extraFileName);
		if (extraIn == null)
			trace(STRINGS[103]);
		
		// m_properties is replaced by a new store for the install results, while configured keeps
		// the previous settings so that a path set there is reused. With no previous store,
		// configured reads the empty new one and the defaults apply.
		Properties previousProperties = m_properties;
		
		m_properties = new Properties();
		Properties configured = previousProperties != null ? previousProperties : m_properties;
		
		// Uses the configured library path if one is present, else the default location under
		// libDir.
		String libPath = configured.getProperty(STRINGS[84], libDir + "" + libName);
		m_properties.setProperty(STRINGS[84], libPath);
		
		if (keyChainLibName != null && keyChainLibName.length() > 0)
		{
			keyChainLibName = configured.getProperty(STRINGS[115], libDir + "" + keyChainLibName);
			m_properties.setProperty(STRINGS[115], keyChainLibName);
		}
		
		if (tokenCfgName != null && tokenCfgName.length() > 0)
		{
			tokenCfgPath = configured.getProperty(STRINGS[92], libDir + "" + tokenCfgName);
			m_properties.setProperty(STRINGS[92], tokenCfgPath);
		}
		
		// Settings for the wrapper, which are written to cfgFileName in the working directory.
		Properties wrapperProperties = new Properties();
		wrapperProperties.setProperty(STRINGS[97], STRINGS[124]);
		wrapperProperties.setProperty(STRINGS[121], STRINGS[116]);
		wrapperProperties.setProperty(STRINGS[110], libDir + "" + wrapperName);
		if (wrapperExtraName != null && wrapperExtraName.length() > 0)
			wrapperProperties.setProperty(STRINGS[94], libDir + "" + wrapperExtraName);
		
		byte[] buffer = new byte[4096];
		int read;
		
		try
		{
			// The working directory is created first because mkdir makes only one level, and
			// libDir is built by appending workingSubDir to it.
			File dir = new File(getWorkingDir());
			if (!dir.exists() && !dir.mkdir())
				throw new PKNetException(272, STRINGS[129] + dir.getPath());
			dir = new File(libDir);
			if (!dir.exists() && !dir.mkdir())
				throw new PKNetException(272, STRINGS[129] + dir.getPath());
		}
		catch (Exception e)
		{
			throw new PKNetException(272, STRINGS[129] + e.getMessage());
		}
		
		try
		{
			trace(STRINGS[93] + getWorkingDir() + "" + cfgFileName);
			// Overwrites any earlier wrapper configuration, since append is false.
			OutputStream out = new FileOutputStream(getWorkingDir() + "" + cfgFileName, false);
			wrapperProperties.store(out, null);
			out.close();
		}
		catch (Exception e)
		{
			throw new PKNetException(272, STRINGS[100] + e.getMessage());
		}
		
		if (extraIn != null)
		{
			try
			{
				trace(STRINGS[128] + libDir + "" + extraFileName);
				OutputStream out = new FileOutputStream(libDir + "" + extraFileName, false);
				// Copies in 4096-byte chunks until read returns 0 or -1.
				while ((read = extraIn.read(buffer)) > 0)
					out.write(buffer, 0, read);
				out.close();
			}
			catch (Exception e)
			{
				throw new PKNetException(272, STRINGS[104] + e.getMessage());
			}
		}
		
		try
		{
			trace(STRINGS[90] + libPath);
			OutputStream out = new FileOutputStream(libPath, false);
			while ((read = libIn.read(buffer)) > 0)
				out.write(buffer, 0, read);
			out.close();
		}
		catch (Exception e)
		{
			// Only FileNotFoundException, raised when the configured path cannot be opened, leads
			// to the fallback; any other copy error is fatal.
			if (!(e instanceof FileNotFoundException))
				throw new PKNetException(272, STRINGS[112] + e.getMessage());
			
			// configured path not writable: fall back to the default location
			errorTrace(STRINGS[112] + e.getMessage());
			// The constructor failed before any byte was read, so libIn is still at its start. The
			// copy can be repeated at the default path, which replaces the configured one in
			// m_properties.
			try
			{
				String defaultPath = libDir + "" + libName;
				m_properties.setProperty(STRINGS[84], defaultPath);
				trace(STRINGS[90] + defaultPath);
				OutputStream out = new FileOutputStream(defaultPath, false);
				while ((read = libIn.read(buffer)) > 0)
					out.write(buffer, 0, read);
				out.close();
			}
			catch (Exception e2)
			{
				throw new PKNetException(272, STRINGS[112] + e2.getMessage());
			}
		}
		
		// The token configuration is copied with the same fallback to its default path.
		if (tokenCfgPath != null)
		{
			try
			{
				trace(STRINGS[86] + tokenCfgPath);
				OutputStream out = new FileOutputStream(tokenCfgPath, false);
				while ((read = tokenCfgIn.read(buffer)) > 0)
					out.write(buffer, 0, read);
				out.close();
			}
			catch (Exception e)
			{
				if (!(e instanceof FileNotFoundException))
					throw new PKNetException(272, STRINGS[118] + e.getMessage());
				
				// configured path not writable: fall back to the default location
				errorTrace(STRINGS[118] + e.getMessage());
				try
				{
					String defaultPath = libDir + "" + tokenCfgName;
					m_properties.setProperty(STRINGS[92], defaultPath);
					trace(STRINGS[86] + defaultPath);
					OutputStream out = new FileOutputStream(defaultPath, false);
					while ((read = tokenCfgIn.read(buffer)) > 0)
						out.write(buffer, 0, read);
					out.close();
				}
				catch (Exception e2)
				{
					throw new PKNetException(272, STRINGS[118] + e2.getMessage());
				}
			}
		}
		
		// The wrapper versions are recorded after the copies, and the merge below skips these
		// keys, so it cannot replace them.
		m_properties.setProperty(STRINGS[119], Selrarex.getWrapperLibraryVersion());
		
		if (mode == 3)
			m_properties.setProperty(STRINGS[114], KeyChainLib.getWrapperLibraryVersion());
		
		try
		{
			trace(STRINGS[107] + libDir + "" + wrapperName);
			OutputStream out = new FileOutputStream(libDir + "" + wrapperName, false);
			while ((read = wrapperIn.read(buffer)) > 0)
				out.write(buffer, 0, read);
			out.close();
		}
		catch (Exception e)
		{
			throw new PKNetException(272, STRINGS[113] + e.getMessage());
		}
		
		if (wrapperExtraName != null && wrapperExtraName.length() > 0)
		{
			try
			{
				trace(STRINGS[106] + libDir + "" + wrapperExtraName);
				OutputStream out = new FileOutputStream(libDir + "" + wrapperExtraName, false);
				while ((read = wrapperExtraIn.read(buffer)) > 0)
					out.write(buffer, 0, read);
				out.close();
			}
			catch (Exception e)
			{
				throw new PKNetException(272, STRINGS[101] + e.getMessage());
			}
		}
		
		if (keyChainLibName != null && keyChainLibName.length() > 0)
		{
			try
			{
				trace(STRINGS[105] + keyChainLibName);
				OutputStream out = new FileOutputStream(keyChainLibName, false);
				while ((read = keyChainIn.read(buffer)) > 0)
					out.write(buffer, 0, read);
				out.close();
			}
			catch (Exception e)
			{
				throw new PKNetException(272, STRINGS[126] + e.getMessage());
			}
		}
		
		try
		{
			// When no init set a path, install writes its result to the configuration file in the
			// working directory.
			if (configPath == null)
				configPath = getWorkingDir() + File.separator + configFileName;
			
			// carry over the previous settings except the installation paths and versions
			if (previousProperties != null)
			{
				// Previous settings are copied over the new store except the five keys install
				// decides itself, so user settings survive while paths and versions stay current.
				Enumeration keys = previousProperties.keys();
				while (keys.hasMoreElements())
				{
					String key = (String) keys.nextElement();
					if (key.compareTo(STRINGS[114]) == 0 || key.compareTo(STRINGS[115]) == 0
							|| key.compareTo(STRINGS[119]) == 0 || key.compareTo(STRINGS[84]) == 0
							|| key.compareTo(STRINGS[92]) == 0)
						continue;
					String value = previousProperties.getProperty(key);
					if (value != null)
						m_properties.setProperty(key, value);
				}
			}
			
			trace(STRINGS[122] + configPath);
			OutputStream out = new FileOutputStream(configPath, false);
			m_properties.store(out, null);
			out.close();
		}
		catch (Exception e)
		{
			throw new PKNetException(272, STRINGS[108] + e.getMessage());
		}
		
		trace(STRINGS[80]);
	}

	/**
	 * Orders by length first, the longer array counting as greater, then by signed byte values
	 * from the start. For example, {1,2} against {1,3} gives -1, and 0x80 is less than 0x01
	 * because Java bytes are signed. The loop runs to first.length, which equals firstLength for
	 * the call in verifySignedConfig with offset 0 and whole arrays.
	 */
	protected static int arraycompare(byte[] first, int firstOffset, int firstLength, byte[] second, int secondOffset, int secondLength)
	{
		if (firstLength > secondLength)
			return 1;
		if (firstLength < secondLength)
			return -1;
		for (int idx = 0; idx < first.length; idx++)
		{
			if (first[firstOffset + idx] > second[secondOffset + idx])
				return 1;
			if (first[firstOffset + idx] < second[secondOffset + idx])
				return -1;
		}
		return 0;
	}

	/**
	 * Encrypts s and returns it Base64-encoded. It is refused with 276 when the profile set the
	 * secured flag.
	 */
	public static String encryptPassword(String s)
	throws PKNetException
	{
		if (secured)
			throw new PKNetException(276, STRINGS[153]);
		
		byte[] keyBytes;
		try
		{
			// The key is the 16-byte MD5 digest of STRINGS[158], so encryptPassword and
			// decryptPassword derive the same key.
			keyBytes = new Md5().digest(STRINGS[158].getBytes(STRINGS[156]));
		}
		catch (UnsupportedEncodingException e)
		{
			throw new PKNetException(276, STRINGS[155] + e.getMessage());
		}
		
		SecretKey key;
		try
		{
			SecretKeySpec spec = new SecretKeySpec(keyBytes, STRINGS[152]);
			key = SecretKeyFactory.getInstance(STRINGS[152], STRINGS[151]).generateSecret(spec);
		}
		catch (Exception e)
		{
			throw new PKNetException(276, STRINGS[155] + e.getMessage());
		}
		
		byte[] bytes;
		try
		{
			bytes = s.getBytes(STRINGS[156]);
		}
		catch (Exception e)
		{
			throw new PKNetException(276, STRINGS[54] + e.getMessage());
		}
		
		try
		{
			// The IV is a new 16-byte zero array on each call; decryptPassword builds the same IV,
			// so the two must change together.
			byte[] iv = new byte[16];
			Cipher cipher = Cipher.getInstance(key.getAlgorithm() + STRINGS[157], STRINGS[151]);
			cipher.init(Cipher.ENCRYPT_MODE, key, new IvParameterSpec(iv));
			return toBase64(cipher.doFinal(bytes));
		}
		catch (Exception e)
		{
			throw new PKNetException(276, STRINGS[154] + e.getMessage());
		}
	}

	/**
	 * Closing the Base64 stream before reading the buffer flushes the last partial group with its
	 * padding; the bytes are turned into a String with the platform default charset.
	 */
	protected static String toBase64(byte[] data)
	throws IOException
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		Base64OutputStream b64 = new Base64OutputStream(out, new byte[0]);
		b64.write(data);
		b64.flush();
		b64.close();
		return new String(out.toByteArray());
	}

	/**
	 * Reverses encryptPassword. With lenient set, input that is not Base64 or does not decrypt is
	 * returned unchanged, so plain passwords pass through; without it these cases raise 276 or
	 * 775.
	 */
	protected static String decryptPassword(String s, boolean lenient)
	throws PKNetException
	{
		if (s == null || s.length() == 0)
			return s;
		
		byte[] keyBytes;
		try
		{
			keyBytes = new Md5().digest(STRINGS[158].getBytes(STRINGS[156]));
		}
		catch (UnsupportedEncodingException e)
		{
			throw new PKNetException(276, STRINGS[155] + e.getMessage());
		}
		
		SecretKey key;
		try
		{
			SecretKeySpec spec = new SecretKeySpec(keyBytes, STRINGS[152]);
			key = SecretKeyFactory.getInstance(STRINGS[152], STRINGS[151]).generateSecret(spec);
		}
		catch (Exception e)
		{
			throw new PKNetException(276, STRINGS[155] + e.getMessage());
		}
		
		byte[] encrypted;
		try
		{
			encrypted = Util.Base64Decode(s.getBytes(STRINGS[156]));
		}
		catch (Exception e)
		{
			if (lenient)
				return s;
			throw new PKNetException(276, STRINGS[54] + e.getMessage());
		}
		
		Cipher cipher;
		try
		{
			byte[] iv = new byte[16];
			cipher = Cipher.getInstance(key.getAlgorithm() + STRINGS[157], STRINGS[151]);
			cipher.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(iv));
		}
		catch (Exception e)
		{
			throw new PKNetException(276, STRINGS[167] + e.getMessage());
		}
		
		try
		{
			// s is reassigned only on success, so the lenient return below gives back the original
			// input.
			s = new String(cipher.doFinal(encrypted));
		}
		catch (Exception e)
		{
			if (lenient)
				return s;
			throw new PKNetException(775, STRINGS[167] + e.getMessage());
		}
		
		// A successful decryption is accepted only when the secured flag is set; otherwise it
		// fails with 275, even with lenient set.
		if (!secured)
			throw new PKNetException(275, STRINGS[168]);
		
		return s;
	}

	/**
	 * Decrypts the password part of a URL's user info and rebuilds the string from protocol, user
	 * part, host, optional port and path. Input that is empty, not one of the two accepted
	 * schemes, or without a two-part user info is returned unchanged.
	 */
	protected static String decryptUrlPassword(String s)
	throws PKNetException
	{
		if (s == null || s.length() == 0)
			return s;
		
		String lower = s.toLowerCase();
		if (!lower.startsWith(STRINGS[52]) && !lower.startsWith(STRINGS[55]))
			return s;
		
		try
		{
			URL url = new URL(s);
			if (url.getUserInfo() == null)
				return s;
			
			String userInfo = url.getUserInfo();
			if (userInfo.indexOf("") == 0)
				return s;
			
			String[] parts = userInfo.split("");
			// Only user info that splits into exactly two parts is handled.
			if (parts.length != 2)
				return s;
			
			// Percent-escapes are undone before decrypting. Decryption is lenient, so a plain
			// password stays as it is.
			parts[1] = URLDecoder.decode(parts[1], STRINGS[56]);
			parts[1] = decryptPassword(parts[1], true);
			String userPart = parts[0] + "" + parts[1];
			
			// getPort returns -1 when the URL names no port, so a port is written only when one
			// was given.
			if (url.getPort() != -1)
				return url.getProtocol() + STRINGS[53] + userPart + "" + url.getHost() + "" + url.getPort()
						+ url.getPath();
			
			return url.getProtocol() + STRINGS[53] + userPart + "" + url.getHost() + url.getPath();
		}
		catch (MalformedURLException e)
		{
			throw new PKNetException(276, STRINGS[51] + e.getMessage());
		}
		catch (UnsupportedEncodingException e)
		{
			throw new PKNetException(276, STRINGS[54] + e.getMessage());
		}
	}

	public static boolean changePINRequired()
	throws PKNetException
	{
		if (!bypassed && credentials == null)
			credentials = CredentialFactory.create();
		
		return credentials.isChangePINRequired();
	}

	/**
	 * Joins the directory from system property STRINGS[79] with installDir by plain string
	 * concatenation; no separator is added here.
	 */
	public static String getWorkingDir()
	{
		return System.getProperties().getProperty(STRINGS[79]) + installDir;
	}

	/**
	 * Looks for the secure properties file in four places that, unlike the main probe, leave out
	 * installDir. The first file that loads sets securePath and ends the search.
	 */
	private static void loadSecureProperties()
	{
		String[] fileNameChecks =
		{
			"" + File.separator + configFileName,
			
			System.getProperty(STRINGS[190], "") + File.separator + configFileName,
			
			System.getProperty(STRINGS[79], "") + File.separator + configFileName,
			
			System.getProperty(STRINGS[191], "") + File.separator + STRINGS[187]
					+ File.separator + configFileName
		};
		
		secondaryProperties = new Properties();
		
		for (int ckIdx = 0; ckIdx < fileNameChecks.length; ++ckIdx)
		{
			errorTrace(STRINGS[185] + fileNameChecks[ckIdx] + STRINGS[189]);
			try
			{
				InputStream in = new FileInputStream(fileNameChecks[ckIdx]);
				secondaryProperties.load(in);
				securePath = fileNameChecks[ckIdx];
				in.close();
				errorTrace(STRINGS[186] + fileNameChecks[ckIdx] + STRINGS[188]);
				break;
			}
			catch (Exception e)
			{
			}
		}
		
		// An empty result becomes null, so getPropertySave and setPropertySave then fall back to
		// fileProperties.
		if (secondaryProperties.isEmpty())
			secondaryProperties = null;
	}

	/**
	 * Gives other classes in the package access to the private provider registration.
	 */
	static void initProviders()
	{
		registerProviders();
	}

	/** Unmasks the first character of one-character strings */
	private static char[] scramble(String text)
	{
		// A one-character input has its char XORed with 0x70. Input of any other length comes back
		// as its plain char array, which descramble then changes in place.
		char[] chars = text.toCharArray();
		if (chars.length != 1)
			return chars;
		chars[0] ^= 0x70;
		return chars;
	}

	/** Removes the rolling XOR mask from a masked string */
	private static String descramble(char[] chars)
	{
		// Each char is XORed with a key picked by its index mod 5 from 79, 82, 9, 28 and 112; for
		// example, index 6 uses 82 and index 9 uses 112. The array is changed in place, and the
		// resulting String is interned so equal results share one instance.
		int i = 0;
		while (i < chars.length)
		{
			int key;
			switch (i % 5)
			{
				case 0:
					key = 79;
					break;
				case 1:
					key = 82;
					break;
				case 2:
					key = 9;
					break;
				case 3:
					key = 28;
					break;
				default:
					key = 112;
					break;
			}
			chars[i] = (char) (chars[i] ^ key);
			i++;
		}
		return new String(chars).intern();
	}
}
