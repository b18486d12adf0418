package iaik.jce.com.fourthpass;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import iaik.cms.com.fourthpass.ClassResolver;

import org.junit.Test;

public class ReflectionLookupTest {

	// both lookups find what exists and, with no alias for it, refuse what does not
	@Test
	public void resolvesRealNamesAndRefusesUnknownOnes() throws Exception {
		assertEquals(String.class, ClassResolver.loadClass("java.lang.String"));
		assertEquals(String.class, ReflectionLookup.findClass("java.lang.String"));
		assertEquals("length", ReflectionLookup.findMethod(String.class, "length", null).getName());
		try {
			ClassResolver.loadClass("no.such.Type");
			fail();
		} catch (ClassNotFoundException e) {
		}
		try {
			ReflectionLookup.findClass("no.such.Type");
			fail();
		} catch (ClassNotFoundException e) {
		}
		try {
			ReflectionLookup.findMethod(String.class, "noSuchMethod", new Class[] { int.class });
			fail();
		} catch (NoSuchMethodException e) {
		}
	}
}
