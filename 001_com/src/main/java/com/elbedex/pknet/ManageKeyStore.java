/*
 * Loads a KeyStore from a URL or a file path, and writes one back to a file, turning each failure
 * into a PKNetException with a numeric code. Loading tries each name in keyStoreTypes in turn and
 * returns the first store that loads, while certain errors stop the search at once. Saving reads
 * PKNet.bypassed once, and that flag decides which keys are refused and how the store is written.
 * All message text and markers come from the strings table, which is built when the class is
 * initialized.
 */
package com.elbedex.pknet;

import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.security.KeyStore;

public class ManageKeyStore 
{
	/**
	 * Entries are looked up by index in both methods. Each one passes through toXorChars and then
	 * fromXorChars during static initialization, and this table must come first because
	 * keyStoreTypes reads entry 24.
	 */
	private static final String[] strings ={
		/*0	*/	fromXorChars(toXorChars("")),
		/*1	*/	fromXorChars(toXorChars("")),
		/*2	*/	fromXorChars(toXorChars("")),
		/*3	*/	fromXorChars(toXorChars("")),
		/*4	*/	fromXorChars(toXorChars("")),
		/*5	*/	fromXorChars(toXorChars("")),
		/*6	*/	fromXorChars(toXorChars("")),
		/*7	*/	fromXorChars(toXorChars("")),
		/*8	*/	fromXorChars(toXorChars("")),
		/*9	*/	fromXorChars(toXorChars("")),
		/*10	*/	fromXorChars(toXorChars("")),
		/*11	*/	fromXorChars(toXorChars("")),
		/*12	*/	fromXorChars(toXorChars("")),
		/*13	*/	fromXorChars(toXorChars("")),
		/*14	*/	fromXorChars(toXorChars("")),
		/*15	*/	fromXorChars(toXorChars("")),
		/*16	*/	fromXorChars(toXorChars("")),
		/*17	*/	fromXorChars(toXorChars("")),
		/*18	*/	fromXorChars(toXorChars("")),
		/*19	*/	fromXorChars(toXorChars("")),
		/*20	*/	fromXorChars(toXorChars("")),
		/*21	*/	fromXorChars(toXorChars("")),
		/*22	*/	fromXorChars(toXorChars("")),
		/*23	*/	fromXorChars(toXorChars("")),
		/*24	*/	fromXorChars(toXorChars("")),
		/*25	*/	fromXorChars(toXorChars("")),
		/*26	*/	fromXorChars(toXorChars("")),
		/*27	*/	fromXorChars(toXorChars("")),

	};
	
	/**
	 * Tried in this order by loadKeyStore. The middle entry is strings[24], the type that gets
	 * special password handling.
	 */
	private static final String[]keyStoreTypes={
		fromXorChars(toXorChars("")),
		strings[24],
		fromXorChars(toXorChars(""))
	};

	public static boolean enabled=false;
	
	/**
	 * from is put in front of every trace and error text. A null or empty Password loads with no
	 * password. Codes: 907 for a missing file or a directory failure, 274 for other open failures
	 * or when every type fails, 788 for EOF, 787 for password-related messages.
	 */
	protected static KeyStore loadKeyStore(
			String from,
			String key,
			String Password)throws PKNetException 
	{
		InputStream keyIn=null;
		// Moves forward only after a load failure that is not fatal, and the stream is opened
		// again on each pass.
		int usedType=0;
		
		// check if a requested KeyStore file can be opened
		while(usedType<keyStoreTypes.length)
		{
			try 
			{
				// A key containing any of these four markers is opened as a URL. Any other key is
				// treated as a local path.
				if( (key.indexOf(strings[13])>=0  ||
					 key.indexOf(strings[6])>=0   ||
					key.indexOf(strings[7])>=0 ||
					key.indexOf(strings[8])>=0)  )
				{
					URL sk=new URL(key);
					PKNet.trace(from + strings[17] + sk.toString());
					keyIn = sk.openConnection().getInputStream();
				}
				else
				{
					File keyfile=new File(key);
					File dir=keyfile.getParentFile();
					// A bare file name has no parent, so no directory is created for it.
					if(dir!=null && !dir.exists())
					{
						try
						{
							dir.mkdirs();
						}
						catch(Exception me)
						{
							throw new PKNetException(907, strings[1] + from + strings[5] + me.getMessage());
						}
			    	}
					PKNet.trace(from + strings[18] + key);
					keyIn = new FileInputStream(key);
				}
			} 
			catch ( FileNotFoundException fnfe) 
			{
				// A missing file ends the method with 907; the remaining types are not tried.
				String error=strings[22] + key + strings[15] +
							from + strings[16];
				PKNet.trace(error);
				throw new PKNetException(907, error);
			}
			catch(Exception could_not_open)
			{
				String error=strings[22] + 
				key + strings[15] +
				from + strings[20];
				PKNet.trace(error);
				throw new PKNetException(274, strings[22] + key + strings[15] + from + strings[0] + could_not_open.getMessage());
			}
			
			// try to load the key store with each allowed type in turn
			KeyStore ks = null;

			try 
			{
				ks = KeyStore.getInstance(keyStoreTypes[usedType]);
				PKNet.trace(strings[26] +
				keyStoreTypes[usedType]+ strings[21]);

				// An empty password is handled the same as null.
				if(Password!=null && Password.length()>0)
					ks.load(keyIn, Password.toCharArray()); // load the key store
				else
					ks.load(keyIn, null);
				
				if(keyIn!=null)
				{
					keyIn.close();
				}
				return ks;					
			} 
			
			catch (Exception loadError) 
			{
				// The stream is closed quietly so that the next pass can open a new one.
				try{ if(keyIn!=null)  keyIn.close(); } catch (Exception ie){}
				if(loadError instanceof EOFException)
				{
					PKNet.errorTrace(strings[12]);
					throw new PKNetException(788,strings[12]);
				}
				
				if(loadError instanceof IOException)
				{
					// For the strings[24] type only: if the message contains strings[19], a
					// non-empty password gives 787, and no password returns ks as it stands after
					// the failed load.
					if(keyStoreTypes[usedType].compareTo(strings[24])==0 )
					{
						if(loadError.getMessage().indexOf(strings[19])>=0 &&
							Password!=null && Password.length()>0)
						{
							throw new PKNetException(787, strings[10]);
						}
						if(loadError.getMessage().indexOf(strings[19])>=0 &&
							(Password==null || Password.length()==0))
						{
							PKNet.trace(strings[25]);
							return ks;
						}
					}
					// For any type, a message containing strings[2] gives 787.
					if(loadError.getMessage().indexOf(strings[2])>=0)
					throw new PKNetException(787, strings[10]);
				}
				String error=strings[23] + from + strings[0] + loadError.getMessage();
				PKNet.trace(error);
				usedType++;
			}
		}
		throw new PKNetException(274, strings[23] + from + strings[27]);
	}
	
	/**
	 * A key containing strings[13] is always refused with 907. Keys containing strings[6], [7] or
	 * [8] are refused only when bypassed is false. When bypassed is true, directory creation and
	 * the trace are also skipped.
	 */
	protected static void saveKeyStore(String from, KeyStore ks, String key, String Password)throws PKNetException 
	{
		boolean bypassed=PKNet.bypassed;
		FileOutputStream fileOut = null;
		
		try 
		{
			if(key.indexOf(strings[13])>=0)
					throw new PKNetException(907, strings[14] + from + strings[11]);
			if(!bypassed)			
			if(key.indexOf(strings[6])>=0)
				throw new PKNetException(907, strings[14] + from + strings[11]);
			if(!bypassed)			
			if(key.indexOf(strings[7])>=0)
				throw new PKNetException(907, strings[14] + from + strings[11]);
			if(!bypassed)			
			if(key.indexOf(strings[8])>=0)
				throw new PKNetException(907, strings[14] + from + strings[11]);
			
			{
				File saveFilePath=new File(key);
				File dir=saveFilePath.getParentFile();
				if(!bypassed)
				{
					if(dir!=null && !dir.exists())
					{
						// create the path where the file has to be saved
						try
						{
							dir.mkdirs();
						}
						catch(Exception me)
						{
							throw new PKNetException(907, strings[1] + from + strings[5] + me.getMessage());
						}
			    	}
					PKNet.trace(from + strings[9]	+ key);
				}
				fileOut = new FileOutputStream(key); // open the file where to save the key store
			}
		} 
		catch ( FileNotFoundException fnfe) 
		{
			String error=strings[4] + key + strings[15] +
						from + strings[16];
			PKNet.trace(error);
			throw new PKNetException(907, error);
		}
		
		catch(Exception could_not_open)
		{
			String error=strings[4] + 
			key + strings[15] +
			from + strings[3];
			PKNet.trace(error);
			throw new PKNetException(274, strings[4] + key + strings[15] + from + strings[0] + could_not_open.getMessage());
		}

		try 
		{
			// When not bypassed, a null password stores without a password and returns early. An
			// empty password reaches the same store call below.
			if(!bypassed && Password==null)
			{
				ks.store(fileOut, null);
				fileOut.close();
				fileOut=null;
				return;
			}
			if(Password!=null && Password.length()>0)
			{
				ks.store(fileOut, Password.toCharArray()); 
				// With a non-empty password and bypassed set, store runs twice on the same stream:
				// first with the password, then with null.
				if(bypassed)
					ks.store(fileOut, null);
			}	
			else	
				ks.store(fileOut, null); 
			fileOut.close();
			fileOut=null;
		} 
		catch (Exception loadError) 
		{
			try{ if(fileOut!=null)  fileOut.close(); } catch (Exception ie){}
			fileOut=null;
			
			boolean dox=loadError instanceof EOFException;
			// When bypassed, every store failure becomes 787 before the EOF and IOException
			// checks. Otherwise EOF gives 788, an IOException message containing strings[2] gives
			// 787, and anything else gives 261.
			if(bypassed)
				throw new PKNetException(787, strings[10]);
			if(dox)
			{
				PKNet.errorTrace(strings[12]);
				throw new PKNetException(788,strings[12]);
			}
			dox=loadError instanceof IOException;
			if(dox)
			{
				if(loadError.getMessage().indexOf(strings[2])>=0)
				throw new PKNetException(787, strings[10]);
			}
			throw new PKNetException(261, strings[14] + from + strings[0] + loadError.getMessage());
		}
	}	

	// strings shorter than two chars get their first char masked; an empty string never leaves the loop
	private static char[]toXorChars(String s)
	 { 
		 // Strings of length two or more skip the loop and come back unchanged. A one-char string
		 // such as "A" (65) becomes 65^20 = 85, which is "U".
		 int max=2;
		 char [] b=s.toCharArray();
		 while(b.length<max)
		 {
			if(b.length>0)
			{
				b[0]^=20 ;
				break;
			}
		 }
		 return b;
	}

	/**
	 * Changes the caller's array in place by XOR-ing each char with a key chosen by its position
	 * mod 5: '.', 4, 'n', 'N', 20, repeating. For example, position 7 gives 7%5=2, so that char is
	 * XOR-ed with 'n'. The result is returned as an interned String.
	 */
	private static String fromXorChars(char[]  b)
	 {
		 char [] buf=b;
		 int m=0;
		 do
		 {
				switch(m%5)
				{
					case 0:
								buf[m]^='.' ;
								
								break;
					case 1:
								buf[m]^=4 ;
								
								break;
					case 2:
								buf[m]^='n' ;
								
								break;
					case 3:
								buf[m]^='N' ;
								
								break;
					default:
								buf[m]^=20 ;
								
								break;
				}
				m++;
		 }
		 while(m<buf.length);
		 return new String(buf).intern();
	} 
}
