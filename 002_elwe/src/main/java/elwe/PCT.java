package elwe;

import java.io.InputStream;
import java.util.Properties;

/**
 * Table of the court offices (UG) known to the program, read from PCT.properties beside this class:
 * for each key "_" + ug_code, the PdA local gateway (.GL), the PolisWeb services it offers (.services)
 * and its name (.description).
 */
public class PCT {
	private static final Properties ug = new Properties();
	static {
		try (InputStream in = PCT.class.getResourceAsStream("PCT.properties")) {
			ug.load(in);
		} catch (Throwable t) {
			t.printStackTrace();
		}
	}

	public static String getUGGL(String key) {
		return ug.getProperty(key + ".GL");
	}

	public static String getUGActiveServices(String key) {
		return ug.getProperty(key + ".services");
	}

	public static String getUGDescription(String key) {
		return ug.getProperty(key + ".description");
	}
}
