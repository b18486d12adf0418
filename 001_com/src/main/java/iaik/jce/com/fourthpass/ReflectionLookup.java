/*
 * Resolves classes and public methods by reflection, and falls back to a static name table when
 * the direct lookup fails. findClass and findMethod each try the given name first. On failure they
 * turn that name, or a class, method and parameter signature string, into a key with decodeChars,
 * and if the table holds the key they retry with the mapped name. The table is filled once in the
 * static initializer, with each key and value made by passing a string through toXorChars and then
 * decodeToString. After that the table is only read, so both lookups share it with no further
 * setup.
 */
package iaik.jce.com.fourthpass;

import java.lang.reflect.Method;
import java.util.Hashtable;

public class ReflectionLookup {
    /**
     * Keys are lookup strings already run through decodeChars, and values are the names handed to
     * Class.forName or getMethod. Hashtable methods are synchronized.
     */
    private static Hashtable nameMap;
    
    // shifts every char in 12..127 by 11 inside the 7-bit range
    private static final String decodeChars( String line ) {
    	// toCharArray gives a fresh array, so the shift edits it in place without touching the
    	// caller's string.
    	char[] chars = line.toCharArray();
        
    	for( int i = chars.length-1; i >= 0; i-- ) {
    		// Example: 'A' (65) becomes 76, and 'z' (122) becomes 133, which the mask turns into
    		// 5. A char of 11 or less, or above 127, passes through unchanged.
    		if ( chars[i] > 11 && ( chars[i] | 127 ) == 127 ) {
    			chars[i] += 11;
        		chars[i] &= 127;
        	}
    	}
        
    	return new String( chars );
    }

    
    static {
	// fallback table: encoded class names and method signatures mapped to the names to resolve instead
    	nameMap = new Hashtable();
    	
    	// A later put with a key equal to an earlier one replaces that earlier value, so order
    	// matters only for equal keys.
    	nameMap.put( decodeToString( toXorChars( "" ) ), decodeToString( toXorChars( "" ) ) );
    	nameMap.put( decodeToString( toXorChars( "" ) ), decodeToString( toXorChars( "" ) ) );
    	nameMap.put( decodeToString( toXorChars( "" ) ), decodeToString( toXorChars( "" ) ) );
    	nameMap.put( decodeToString( toXorChars( "" ) ), decodeToString( toXorChars( "" ) ) );
    	nameMap.put( decodeToString( toXorChars( "" ) ), decodeToString( toXorChars( "" ) ) );
    	nameMap.put( decodeToString( toXorChars( "" ) ), decodeToString( toXorChars( "" ) ) );
    	nameMap.put( decodeToString( toXorChars( "" ) ), decodeToString( toXorChars( "" ) ) );
    	nameMap.put( decodeToString( toXorChars( "" ) ), decodeToString( toXorChars( "" ) ) );
    	nameMap.put( decodeToString( toXorChars( "" ) ), decodeToString( toXorChars( "" ) ) );
    	nameMap.put( decodeToString( toXorChars( "" ) ), decodeToString( toXorChars( "" ) ) );
    	nameMap.put( decodeToString( toXorChars( "" ) ), decodeToString( toXorChars( "" ) ) );
    	nameMap.put( decodeToString( toXorChars( "" ) ), decodeToString( toXorChars( "" ) ) );
    	nameMap.put( decodeToString( toXorChars( "" ) ), decodeToString( toXorChars( "" ) ) );
    	nameMap.put( decodeToString( toXorChars( "" ) ), decodeToString( toXorChars( "" ) ) );
    	nameMap.put( decodeToString( toXorChars( "" ) ), decodeToString( toXorChars( "" ) ) );
    	nameMap.put( decodeToString( toXorChars( "" ) ), decodeToString( toXorChars( "" ) ) );
    	nameMap.put( decodeToString( toXorChars( "" ) ), decodeToString( toXorChars( "" ) ) );
    	nameMap.put( decodeToString( toXorChars( "" ) ), decodeToString( toXorChars( "" ) ) );
    	nameMap.put( decodeToString( toXorChars( "" ) ), decodeToString( toXorChars( "" ) ) );
    	nameMap.put( decodeToString( toXorChars( "" ) ), decodeToString( toXorChars( "" ) ) );
    	nameMap.put( decodeToString( toXorChars( "" ) ), decodeToString( toXorChars( "" ) ) );
    	nameMap.put( decodeToString( toXorChars( "" ) ), decodeToString( toXorChars( "" ) ) );
    	nameMap.put( decodeToString( toXorChars( "" ) ), decodeToString( toXorChars( "" ) ) );
    	nameMap.put( decodeToString( toXorChars( "" ) ), decodeToString( toXorChars( "" ) ) );
    	nameMap.put( decodeToString( toXorChars( "" ) ), decodeToString( toXorChars( "" ) ) );
    	nameMap.put( decodeToString( toXorChars( "" ) ), decodeToString( toXorChars( "" ) ) );
    	nameMap.put( decodeToString( toXorChars( "" ) ), decodeToString( toXorChars( "" ) ) );
    	nameMap.put( decodeToString( toXorChars( "" ) ), decodeToString( toXorChars( "" ) ) );
    	nameMap.put( decodeToString( toXorChars( "" ) ), decodeToString( toXorChars( "" ) ) );
    	nameMap.put( decodeToString( toXorChars( "" ) ), decodeToString( toXorChars( "" ) ) );
    	nameMap.put( decodeToString( toXorChars( "" ) ), decodeToString( toXorChars( "" ) ) );
    	nameMap.put( decodeToString( toXorChars( "" ) ), decodeToString( toXorChars( "" ) ) );
    	nameMap.put( decodeToString( toXorChars( "" ) ), decodeToString( toXorChars( "" ) ) );
    	nameMap.put( decodeToString( toXorChars( "" ) ), decodeToString( toXorChars( "" ) ) );
    	nameMap.put( decodeToString( toXorChars( "" ) ), decodeToString( toXorChars( "" ) ) );
    	nameMap.put( decodeToString( toXorChars( "" ) ), decodeToString( toXorChars( "" ) ) );
    	nameMap.put( decodeToString( toXorChars( "" ) ), decodeToString( toXorChars( "" ) ) );
    	nameMap.put( decodeToString( toXorChars( "" ) ), decodeToString( toXorChars( "" ) ) );
    	nameMap.put( decodeToString( toXorChars( "" ) ), decodeToString( toXorChars( "" ) ) );
    	nameMap.put( decodeToString( toXorChars( "" ) ), decodeToString( toXorChars( "" ) ) );
    	nameMap.put( decodeToString( toXorChars( "" ) ), decodeToString( toXorChars( "" ) ) );
    	nameMap.put( decodeToString( toXorChars( "" ) ), decodeToString( toXorChars( "" ) ) );
    	nameMap.put( decodeToString( toXorChars( "" ) ), decodeToString( toXorChars( "" ) ) );
    	nameMap.put( decodeToString( toXorChars( "" ) ), decodeToString( toXorChars( "" ) ) );
    	nameMap.put( decodeToString( toXorChars( "" ) ), decodeToString( toXorChars( "" ) ) );
    	nameMap.put( decodeToString( toXorChars( "" ) ), decodeToString( toXorChars( "" ) ) );
    	nameMap.put( decodeToString( toXorChars( "" ) ), decodeToString( toXorChars( "" ) ) );
    	nameMap.put( decodeToString( toXorChars( "" ) ), decodeToString( toXorChars( "" ) ) );
    	nameMap.put( decodeToString( toXorChars( "" ) ), decodeToString( toXorChars( "" ) ) );
    	nameMap.put( decodeToString( toXorChars( "" ) ), decodeToString( toXorChars( "" ) ) );
    	nameMap.put( decodeToString( toXorChars( "" ) ), decodeToString( toXorChars( "" ) ) );
    	nameMap.put( decodeToString( toXorChars( "" ) ), decodeToString( toXorChars( "" ) ) );
    	nameMap.put( decodeToString( toXorChars( "" ) ), decodeToString( toXorChars( "" ) ) );
    	nameMap.put( decodeToString( toXorChars( "" ) ), decodeToString( toXorChars( "" ) ) );
    	nameMap.put( decodeToString( toXorChars( "" ) ), decodeToString( toXorChars( "" ) ) );
    	nameMap.put( decodeToString( toXorChars( "" ) ), decodeToString( toXorChars( "" ) ) );
    	nameMap.put( decodeToString( toXorChars( "" ) ), decodeToString( toXorChars( "" ) ) );
    	nameMap.put( decodeToString( toXorChars( "" ) ), decodeToString( toXorChars( "" ) ) );
    	nameMap.put( decodeToString( toXorChars( "" ) ), decodeToString( toXorChars( "" ) ) );
    	nameMap.put( decodeToString( toXorChars( "" ) ), decodeToString( toXorChars( "" ) ) );
    	nameMap.put( decodeToString( toXorChars( "" ) ), decodeToString( toXorChars( "" ) ) );
    	nameMap.put( decodeToString( toXorChars( "" ) ), decodeToString( toXorChars( "" ) ) );
    }
    
    public static Method findMethod( Class clazz, String name, Class[] parameterTypes )
	    throws NoSuchMethodException	{  
	try	{
	    // getMethod finds only public members, inherited ones included, and any failure here falls
	    // through to the table.
	    return clazz.getMethod( name, parameterTypes );
	} catch ( NoSuchMethodException nsme ) {
	
	    // The key is the class name with dots, a slash, the method name, then each parameter as L,
	    // its name with slashes and a semicolon, inside parentheses. For example,
	    // com.x.A/run(Ljava/lang/String;) stands for run(String), and a primitive parameter such
	    // as int gives Lint;.
	    StringBuffer sb = new StringBuffer( clazz.getName() );
	    sb.append( '/' ).append( name ).append( '(' );
	
	    // A null array gives "()", and null entries are skipped, so they add nothing to the key.
	    if ( parameterTypes != null ) for ( int i = 0; i < parameterTypes.length;
				i++ ) {
		Class currentParameter = parameterTypes[i];
	    
		if ( currentParameter != null ) {
		    sb.append( 'L' ).append( currentParameter.getName().replace( 
			    '.','/' ) ).append( ';' );
		}
	    }
	    sb.append( ')' );
    
	    // The key is shifted before the lookup, so table keys must be stored in shifted form.
	    String line = decodeChars( sb.toString() );
	
	    line = (String)nameMap.get( line );
	    // The retry uses the mapped name on the same class and parameter types. If it also fails,
	    // that new exception propagates instead of nsme.
	    if ( line != null ) return clazz.getMethod( line, parameterTypes );
	    // With no table entry, the first exception is rethrown, so callers see the original
	    // failure.
	    throw nsme;
	}
    }
    
    public static Class findClass( String name ) 
	    throws ClassNotFoundException {
	try {
	    return  Class.forName( name );
	} catch ( ClassNotFoundException cnfe ) {
	
	    // The class name goes through the same shift as a method key, but without any signature
	    // decoration.
	    String n = decodeChars( name );
	
	    n = (String)nameMap.get( n );
	    // As with methods, a failure here throws a fresh ClassNotFoundException for the mapped
	    // name.
	    if ( n != null ) return Class.forName( n );
	
	    throw cnfe;
	}
    }
    
    // flips the first char of a one-char string; others are returned as they are
    private static final char[] toXorChars(String msg) {
		char[] c = msg.toCharArray();
		int length;
		// The body runs once. Any length other than 1, empty included, returns the array
		// unchanged, and length 1 leaves the loop because the while condition is false.
		do {
			length = c.length;
			if (length != 1)
				return c;
		} while (length == 0);
		// Example: 'a' (97) xor 110 gives 15.
		c[0] = (char) (c[0] ^ 110);
		return c;
}
    
    // xors each char with the repeating key 110, 80, 68, 60, 110
    private static String decodeToString(char mask[]) {
		// The xor writes into mask itself, so the caller's array is changed as well as read.
		int l = mask.length; 
		int x = 0;
		while (x < l) {
			// Positions 0 and 4 of each group of five both use 110. Example: at index 7, 7 % 5 is
			// 2, so that char is xored with 68.
			mask[x] = (char) (mask[x] ^ (x % 5 == 0? 110 :
								   x % 5 == 1? 80  :
								   x % 5 == 2? 68  :
								   x % 5 == 3? 60  :
								   110));
                x++; 
		}

		// intern returns the pooled instance. Hashtable compares keys with equals, so this affects
		// identity only.
		return new String(mask).intern();
	}
}
