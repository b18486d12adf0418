/*
 * Loads classes by name with a fallback: when the JVM cannot find a name, the name is transformed
 * by decodeKey and looked up in a static alias table, and the class named by the matching value is
 * loaded instead. The table is filled once in the static initializer, where each key and value
 * passes through decodeChars and then decodeString before being stored. Static initialization
 * finishes before loadClass can run, so the table always exists when it is read, and nothing
 * writes to it afterwards.
 */
package iaik.cms.com.fourthpass;

import java.util.Hashtable;

public class ClassResolver {


  /**
   * Maps transformed class names to replacement class names; assigned once by the static
   * initializer and afterwards read only by loadClass.
   */
  private static Hashtable aliases;

  // rotates each 7-bit character above 11 by 11 positions
  private static final String decodeKey (String s)
  {
    char[] clist = s.toCharArray();
    for (int z=clist.length-1;z>=0;z--) {
      // The OR with 0x7F equals 0x7F only when no bit above the low seven is set, so characters
      // above 0x7F, and those at or below 11, pass through unchanged.
      if (clist[z] > 11 && (clist[z] | (char)0x7F) == (char)0x7F) {
        clist[z] += 11;
        // Masking wraps results past 0x7F back to the start: 'z' (0x7A) plus 11 is 0x85, which
        // masks to 0x05.
        clist[z] &= (char)0x7F;
      }
    }
    return new String (clist);
  }

  public static Class loadClass (String name) throws ClassNotFoundException
  {
    try {
      // The direct lookup comes first, so an alias is consulted only when the requested name
      // cannot be loaded.
      return Class.forName(name);
    } catch (ClassNotFoundException cnfe) {
      // The table is searched with the transformed name, not the name as given, so keys must be
      // stored in transformed form.
      String aliasName = (String)aliases.get(decodeKey(name));
      if (aliasName != null) {
        // If the aliased class is also missing, this throws a new exception that names the alias.
        return Class.forName(aliasName);
      } else {
        // Rethrowing the original exception reports the name the caller asked for.
        throw cnfe;
      }    
    }
  }

  // only a single-character string gets its first character masked
  private static char[] decodeChars (String s)
  {
    char[] ca = s.toCharArray();
    // Arrays of two or more characters come back unmodified, and an empty array is returned as it
    // is.
    if (ca.length >= 2) {
      return ca;
    } else {
      if (ca.length == 1) {
        ca[0] ^= (char)0x7C;
      }
      return ca; 
    }
  }  

  static
  {
    Hashtable ht = new Hashtable();
    // Each entry runs its literal through decodeChars and then decodeString for both key and
    // value; put replaces the value when an equal key was stored earlier, so the last such line
    // wins.
    ht.put(decodeString(decodeChars("")),decodeString(decodeChars("")));
    ht.put(decodeString(decodeChars("")),decodeString(decodeChars("")));
    ht.put(decodeString(decodeChars("")),decodeString(decodeChars("")));
    ht.put(decodeString(decodeChars("")),decodeString(decodeChars("")));
    ht.put(decodeString(decodeChars("")),decodeString(decodeChars("")));
    ht.put(decodeString(decodeChars("")),decodeString(decodeChars("")));
    ht.put(decodeString(decodeChars("")),decodeString(decodeChars("")));
    ht.put(decodeString(decodeChars("")),decodeString(decodeChars("")));
    ht.put(decodeString(decodeChars("")),decodeString(decodeChars("")));
    ht.put(decodeString(decodeChars("")),decodeString(decodeChars("")));
    ht.put(decodeString(decodeChars("")),decodeString(decodeChars("")));
    ht.put(decodeString(decodeChars("")),decodeString(decodeChars("")));
    ht.put(decodeString(decodeChars("")),decodeString(decodeChars("")));
    ht.put(decodeString(decodeChars("")),decodeString(decodeChars("")));
    ht.put(decodeString(decodeChars("")),decodeString(decodeChars("")));
    ht.put(decodeString(decodeChars("")),decodeString(decodeChars("")));
    ht.put(decodeString(decodeChars("")),decodeString(decodeChars("")));
    ht.put(decodeString(decodeChars("")),decodeString(decodeChars("")));
    ht.put(decodeString(decodeChars("")),decodeString(decodeChars("")));
    ht.put(decodeString(decodeChars("")),decodeString(decodeChars("")));
    ht.put(decodeString(decodeChars("")),decodeString(decodeChars("")));
    ht.put(decodeString(decodeChars("")),decodeString(decodeChars("")));
    ht.put(decodeString(decodeChars("")),decodeString(decodeChars("")));
    ht.put(decodeString(decodeChars("")),decodeString(decodeChars("")));
    ht.put(decodeString(decodeChars("")),decodeString(decodeChars("")));
    ht.put(decodeString(decodeChars("")),decodeString(decodeChars("")));
    ht.put(decodeString(decodeChars("")),decodeString(decodeChars("")));
    ht.put(decodeString(decodeChars("")),decodeString(decodeChars("")));
    ht.put(decodeString(decodeChars("")),decodeString(decodeChars("")));
    ht.put(decodeString(decodeChars("")),decodeString(decodeChars("")));
    ht.put(decodeString(decodeChars("")),decodeString(decodeChars("")));
    ht.put(decodeString(decodeChars("")),decodeString(decodeChars("")));
    ht.put(decodeString(decodeChars("")),decodeString(decodeChars("")));
    ht.put(decodeString(decodeChars("")),decodeString(decodeChars("")));
    ht.put(decodeString(decodeChars("")),decodeString(decodeChars("")));
    ht.put(decodeString(decodeChars("")),decodeString(decodeChars("")));
    ht.put(decodeString(decodeChars("")),decodeString(decodeChars("")));
    ht.put(decodeString(decodeChars("")),decodeString(decodeChars("")));
    ht.put(decodeString(decodeChars("")),decodeString(decodeChars("")));
    ht.put(decodeString(decodeChars("")),decodeString(decodeChars("")));
    ht.put(decodeString(decodeChars("")),decodeString(decodeChars("")));
    // The field is assigned only after every entry has been added.
    aliases = ht;
  }
  // XORs every character with a repeating five-value key
  private static String decodeString (char[] clist)
  {
    for (int z=0;z<clist.length;z++) {
      int howMuch = 0;
      // The key cycles by position: index 6 gives 6 % 5 = 1, so that character is XORed with 0x3E.
      switch(z%5) {
        case 0:{  howMuch = 0x0B;  } break;    
        case 1:{  howMuch = 0x3E;  } break;    
        case 2:{  howMuch = 0x77;  } break;    
        case 3:{  howMuch = 0x1E;  } break;    
        default:
          howMuch = 0x7C;      
      }
      // The array is changed in place, so the caller's array also holds the decoded characters
      // afterwards.
      clist[z] = (char)(clist[z] ^ (char)howMuch);
    }
    // Interning returns the canonical String instance for these contents.
    return (new String(clist)).intern();
  }  
}
