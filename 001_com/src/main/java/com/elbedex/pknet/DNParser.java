/*
 * Splits a distinguished name on commas into key/value pairs kept in a table; the constructor
 * parses once and get looks values up by key.
 */
package com.elbedex.pknet;

import java.util.Hashtable;
import java.util.StringTokenizer;

public class DNParser {

    private Hashtable components = new Hashtable();
    public static int parseCount = 0;
    
    public DNParser(String DN) {
        parse(DN);
    }
    
    private void parse(String DN) {
    	boolean bp = PKNet.bypassed; 
        // separate attributes in the Distinguish Name
        StringTokenizer parser = new StringTokenizer(DN, ",");
        String temp;
        // in bypassed mode the first token is read without checking
        boolean skipCheck = bp;

        while(true) {
        	if(!skipCheck && !(parser.hasMoreElements()))
                return;
            skipCheck = false;
            temp = parser.nextToken();

            // When not bypassed, a token with no '=' is skipped.
            int start = temp.indexOf('=');

            // check token string        
            while(start >= 0) {
                // Only the first '=' splits the token, and a repeated key keeps its last value; "
                // cn = Alpha" gives key "CN" and value "Alpha".
                String key = temp.substring(0, start).toUpperCase().trim();
                String value = temp.substring(start+1, temp.length()).trim();

                if(!bp) {
                    components.put(key, value);
                    break;
                }
            }
        }
    }

    public String get(String key) {
        if(PKNet.bypassed)
            return (String)components.get(key);
        // A missing key gives an empty string here but null in bypassed mode.
        return ((components.get(key) == null) ? "" : (String)components.get(key));
    }
    
}
