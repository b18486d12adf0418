package com.elbedex.pknet;

import com.elbedex.pknet.gui.CredentialListDialog;
import com.elbedex.pknet.gui.InsertTokenDialog;
import com.elbedex.pknet.gui.MessageBox;
import com.elbedex.pknet.security.rsa.RSAPrivKey;

import iaik.security.rsa.RSAPublicKey;
import iaik.x509.X509Certificate;

import it.selrarex.Attribute;
import it.selrarex.Card;
import it.selrarex.Selrarex;
import it.selrarex.SelrarexException;
import it.selrarex.SelrarexObject;
import it.selrarex.Session;
import it.selrarex.Slot;

import java.io.IOException;
import java.lang.reflect.Array;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.ResourceBundle;

/**
 * Credential store backed by a Selrarex token. All state is static, so every instance shares one
 * library instance, one slot and at most one open session. Only the first slot reporting a token
 * is used.
 */
public class SelrarexCredentials extends Filter implements ICredentials {
    
	protected static boolean m_initialized = false;
	protected static boolean m_bAskPIN = true;
	protected static int m_slotID = 1;
    protected static Session m_session = null;
    protected static boolean m_bChangePINRequired = false;


    /**
     * Creates and initializes the Selrarex library once per process; later calls return at once.
     * Error 6 on the first attempt triggers an automatic install and exactly one more attempt. A
     * failed install becomes PKNetException 272; any other failure, or a failed retry, becomes
     * 262. The password argument is not used.
     */
    protected static synchronized void init(String password) throws PKNetException {
        
        if(m_initialized == true)
            return;
        
        if(!Selrarex.isInstanceCreated()) {
            try {
                // The library gets RequiredDrivers from the shared properties, so it has to be set
                // before createInstance.
                if(PKNet.isRequiredDriversEnabled())
                    PKNet.m_properties.put("RequiredDrivers", "true");
                else
                    PKNet.m_properties.put("RequiredDrivers", "false");
                Selrarex.createInstance(PKNet.m_properties);
                Selrarex.J_Initialize(null);
            } catch(SelrarexException ce) {
                if(ce.getSelrarexError() != SelrarexException.CKR_FUNCTION_FAILED) {
                    throw new PKNetException(262, ce.getSelrarexMessage());                
                }
                else {
                    // Try to automatically install a selrarex lib if it is not finded
                    try {
                        PKNet.install();
                    } catch (PKNetException pe) {
                        PKNet.trace("PkNet Java auto installation error: " + pe.getMessage());
                        throw new PKNetException(272, pe.getMessage());
                    }

                    // Call selrarex
                    try {
                        Selrarex.createInstance(PKNet.m_properties);            
                        Selrarex.J_Initialize(null);
                    } catch (SelrarexException ce2) {
                        throw new PKNetException(262, ce2.getSelrarexMessage());
                    }
                }
            }
        }
        // Any earlier session is dropped; sessions are opened later, on demand.
        m_session = null;
        PKNet.trace("Using hardware token ...");
        m_initialized = true;
    }
    
    /**
     * Closes the session and finalizes the library, ignoring library errors. Does nothing before
     * init.
     */
    public synchronized void Finalize() {
        if(m_initialized == false)
            return;
        closeSession();
        if(Selrarex.isInstanceCreated()) {
            try {
                Selrarex.J_Finalize(null);
            } catch(SelrarexException ce) {
            }
        }
    }
    
    /**
     * Returns null when no card library is loaded.
     */
    public String getCardLibrary()
    {
        Card selrarexCard = Selrarex.getCardLibrary(null);
        if(selrarexCard != null )
        	return selrarexCard.getlastLoadedLib();
        
        return null;
    }    
	
    /**
     * Builds the chain upward from cert using only certificate objects on the token, so index 0 is
     * always cert itself. Building stops at a self-signed certificate (one that verifies with its
     * own key) or when no token certificate verifies the current one. A candidate is skipped if it
     * is empty, unparsable, not the signer, or outside its validity period. The first good issuer
     * wins. Any other error keeps the chain built so far.
     */
    private static X509Certificate[] getSelrarexCertificateChain(String alias, X509Certificate cert, SelrarexObject[] objects) {
        ArrayList chain = new ArrayList();
        boolean bFound = false;
        byte[] byteValue = null;
        
        try {
            // Add the cert to temp chain
            chain.add(cert);
            
            // make the certificate chain until root certificate is reached            
            // or there is no certificate for next issuer
            while(true) {
                // last certificate of the chain built so far
                X509Certificate current = (X509Certificate)chain.get(chain.size()-1);
                //if current is self signed break
                try {
                    current.verify(current.getPublicKey());
                    break;
                } catch(Exception e) {
                }
                // get the corresponding issuer certificate
                bFound = false;
                for(int i=0; i<objects.length; i++) {
                    // Attribute 0 is the object class; class 1 marks certificate objects, as in
                    // getList.
                    if(objects[i].getAttributes()[0].getIntValue() == 1) {
                        X509Certificate temp = null;
                        try {
                            byteValue = objects[i].getAttributes()[4].getByteValue();
                            if(byteValue == null || byteValue.length == 0) {
                                PKNet.errorTrace("Certicate object " + objects[i].getHandle() + " has an empty value");
                                continue;
                            }
                            temp = new X509Certificate(byteValue);
                        } catch(Exception e) {
                            PKNet.errorTrace("Certicate parsing error: " + e.getMessage());
                            // not a certificate, skip
                            continue;
                        }

                        try {
                            // check if it is the issuer of current
                            current.verify(temp.getPublicKey());                                
                        } catch(Exception e) {                            
                            continue;
                        }

                        try {
                            // check time validity
                            temp.checkValidity();
                            // add issuer certificate to chain
                            chain.add(temp);
                            bFound = true;
                            break;
                        } catch(Exception e) {
                            PKNet.errorTrace("Issuer certificate '" + temp.getSubjectDN() + "' is not time valid: " + e.getMessage());
                            continue;
                        }

                    }
                }
                if(bFound == false)
                    break;
            }
        } catch(Exception e) {
            PKNet.trace("Error creating certificate chain of '" + alias + "' : " + e.getMessage());
        }

        // return certificate chain
        X509Certificate[] ret = (X509Certificate[]) Array.newInstance(((X509Certificate)chain.get(0)).getClass(), chain.size());
        for(int i=0; i<chain.size(); i++) {
            ret[i] = (X509Certificate)chain.get(i);
        }
        return ret;
    }

    /**
     * Opens a fresh session with the PIN. Returns one credential per private RSA key that has a
     * matching, parsable certificate and a chain. Throws 267 when no token is present and 269 when
     * nothing usable is found. Token errors finalize the library and become 787, 789 or 262.
     */
    public Credential[] getList(String password) throws PKNetException {
        Credential[] credential;
        SelrarexObject[] temp = null;
        SelrarexObject[] selrarexPrivObjects;
        SelrarexObject[] selrarexCertObjects;
        X509Certificate[] trustedChain;
        int i, j, count;
        RSAPrivKey priv;

        
        // if token is not present and the insert token dialog has been cancelled then throw exception
        if(isTokenPresent() == false && new InsertTokenDialog().showInsertToken() == false)
        	throw new PKNetException(267, "Token not present.");
        
        // Without an external GUI the caller's password is discarded, so the PIN always comes from
        // the prompt.
        if(PKNet.isExternalGUIEnabled() == false)
        	password = null;

        // ask for PIN if not passed by user interface
        if(password == null || password.length() == 0)
            password = PKNet.getPIN();

    	// closeSession always leaves m_session null, so a new session is opened below with the
    	// current password.
    	closeSession();
        if(m_session == null && isTokenPresent() == false) {
        	throw new PKNetException(267, "Token not present.");
        }
		try {
			if(m_session == null) {
				try {
					PKNet.trace("Smart card session opening ...");
					// The PIN is passed at open time, so PIN errors are raised here and reach the
					// outer catch.
					m_session = (Selrarex.J_GetSlot(m_slotID)).J_OpenSession(null, 6, (byte)1, password);
					PKNet.trace("Smart card session opened.");
				} catch(SelrarexException ce) {
					// The library is finalized before the retry; isTokenPresent initializes it
					// again when the slot list call fails with error 400.
					try {
						Selrarex.J_Finalize(null);
					} catch(SelrarexException ce1) {
					}
					// Error 225 gets exactly one retry, after checking that the token is still
					// there. A second failure goes to the outer catch.
					if(ce.getSelrarexError() == SelrarexException.CKR_TOKEN_NOT_RECOGNIZED) {
						m_session = null;
						PKNet.trace("Token not recognized, I retry ...");
                        if(isTokenPresent() == false) {
                        	throw new PKNetException(267, "Token not present.");
                        }
				    	m_session = (Selrarex.J_GetSlot(m_slotID)).J_OpenSession(null, 6, (byte)1, password);					    							
						PKNet.trace("Smart card session opened.");
					} else
						throw ce;
				}
			}

	        // search key
	        PKNet.trace("Searching smart card objects ...");
	        // attributes read from each object: class, key type, id, label, value, modulus
	        temp = m_session.J_FindObjects(null, new int[]{0, 256, 258, 3, 17, 288});
	        // An empty search is reported as no credentials, not as a token error.
	        if(temp == null || temp.length == 0) {
	            PKNet.trace("No smart card keys found.");
	            throw new PKNetException(269, "No credentials found.");
	        }

	        PKNet.trace("Found " + temp.length + " smart card objects.");

	        // Private RSA keys (class 3, key type 0) are counted first and copied in a second
	        // pass, so the array has no empty slots.
	        count = 0;
	        for(j=0; j<temp.length; j++) {
	            if(temp[j].getAttributes()[0].getIntValue() == 3 &&
	                temp[j].getAttributes()[1].getIntValue() == 0)
	                count++;
	        }
	        if(count == 0)
	            // no RSA keys found
	            throw new PKNetException(269, "No credentials found.");
	        selrarexPrivObjects = new SelrarexObject[count];
	        count = 0;
	        for(j=0; j<temp.length; j++) {
	            if(temp[j].getAttributes()[0].getIntValue() == 3 &&
	                temp[j].getAttributes()[1].getIntValue() == 0) {
	                selrarexPrivObjects[count] = temp[j];
	                count++;
	            }
	        }
	        // Certificate objects (class 1) are collected the same way. A token with keys but no
	        // certificates has no credentials.
	        count = 0;
	        for(j=0; j<temp.length; j++) {
	            if(temp[j].getAttributes()[0].getIntValue() == 1)
	                count++;
	        }
	        if(count == 0)
	            // no certificates found
	        	throw new PKNetException(269, "No credentials found.");
	        selrarexCertObjects = new SelrarexObject[count];
	        count = 0;
	        for(j=0; j<temp.length; j++) {
	            if(temp[j].getAttributes()[0].getIntValue() == 1) {
	                selrarexCertObjects[count] = temp[j];
	                count++;
	            }
	        }
	        // Sized for one credential per key. A rejected entry is set back to null, and nCred
	        // only advances on success, so the next key reuses the slot.
	        credential = new Credential[selrarexPrivObjects.length];

	        byte[] byteValue = null;
	        X509Certificate cert = null;
	        boolean askFor2ndAuth = false;
	        // number of usable credentials, stored at the beginning of the array
	        int nCred = 0;
	        for(i=0; i<selrarexPrivObjects.length; i++) {
	            if(selrarexPrivObjects[i].getAttributes()[0].getIntValue() == 3 &&
	                selrarexPrivObjects[i].getAttributes()[1].getIntValue() == 0) {
	                
	                // The per-key flag is read only when the library asks for it; a read error
	                // counts as not required.
	                if(Selrarex.askSecondandaryAuth() ) {
				        try {
				            Attribute attr = m_session.J_GetAttributeValue(selrarexPrivObjects[i].getHandle(), 514);
				            if(attr != null)
				                askFor2ndAuth = attr.getBoolValue();
				        } catch(SelrarexException ce) {
				            askFor2ndAuth = false;
				        }
	                }

	                // search corresponding certificate
	                for(j=0; j<selrarexCertObjects.length; j++) {
	                    // A key and a certificate belong together when their id attributes are
	                    // byte-equal. Every continue below moves on to the next certificate, so a
	                    // key can still pair with a later certificate that has the same id.
	                    if(selrarexCertObjects[j].getAttributes()[0].getIntValue() == 1 &&
	                        PKNet.arraycompare(selrarexPrivObjects[i].getAttributes()[2].getByteValue(), 0, selrarexPrivObjects[i].getAttributes()[2].getByteValue().length, selrarexCertObjects[j].getAttributes()[2].getByteValue(), 0, selrarexCertObjects[j].getAttributes()[2].getByteValue().length) == 0) {

	                        // create private key
	                        priv = new RSAPrivKey(m_session, selrarexPrivObjects[i].getHandle(), selrarexPrivObjects[i].getAttributes()[2].getByteValue(), 1024, askFor2ndAuth);

	                        // store key parameters in a credential
	                        credential[nCred] = new Credential(selrarexCertObjects[j].getAttributes()[2].getByteValue(), selrarexCertObjects[j].getAttributes()[3].getByteValue(), priv, false);

	                        // set certificate
	                        try {
	                            byteValue = selrarexCertObjects[j].getAttributes()[4].getByteValue();
	                            if(byteValue == null || byteValue.length == 0) {
	                                PKNet.errorTrace("Credential certificate '" + credential[nCred].getAlias() + "' has an empty value");
	                                credential[nCred] = null;
	                                continue;
	                            }
	                            cert = new X509Certificate(byteValue);
	                        } catch(Exception e) {
	                            PKNet.errorTrace("Credential certificate '" + credential[nCred].getAlias() + "' error: " + e.getMessage());
	                            credential[nCred] = null;
	                            continue;
	                        }
	                        // The modulus check runs only for RSA certificates; a certificate with
	                        // another key algorithm is accepted without it.
	                        if(cert.getPublicKey().getAlgorithm().equalsIgnoreCase("RSA")) {
	                            // check if modulus is equal
	                            RSAPublicKey pubKey = null;
	                            try {
		                            // The certificate key may be the IAIK class, the JCA interface
		                            // or only an encoding. Each is turned into an IAIK
		                            // RSAPublicKey so the modulus can be read.
		                            if(cert.getPublicKey() instanceof RSAPublicKey) {
		                            	pubKey = (RSAPublicKey)cert.getPublicKey();	                            	                            	
		                            } else if(cert.getPublicKey() instanceof java.security.interfaces.RSAPublicKey) {
		                            	java.security.interfaces.RSAPublicKey rsaPubKey = (java.security.interfaces.RSAPublicKey)cert.getPublicKey();
		                                pubKey = new RSAPublicKey(rsaPubKey.getModulus(), rsaPubKey.getPublicExponent());	                            	
		                            } else {
		                                pubKey = new RSAPublicKey(cert.getPublicKey().getEncoded());
		                            }
	                            } catch(Exception e) {
	                                PKNet.errorTrace("Credential '" + credential[nCred].getAlias() + "': error decoding RSA public key: " + e.getMessage());
	                                pubKey = null;
	                            }
	                            if(pubKey == null) {
	                                PKNet.errorTrace("Credential '" + credential[nCred].getAlias() + "': public key not found in certificate: " + cert.getSubjectDN().getName());
	                                credential[nCred] = null;
	                                continue;
	                            } else if(selrarexPrivObjects[i].getAttributes()[5] != null && pubKey.getModulus().compareTo(new BigInteger(1, selrarexPrivObjects[i].getAttributes()[5].getByteValue())) != 0) {
	                                PKNet.errorTrace("Credential '" + credential[nCred].getAlias() + "' not corresponding to certificate: " + cert.getSubjectDN().getName());
	                                credential[nCred] = null;
	                                continue;
	                            }
	                        }

	                        // set chain of certificates if it is recognized by token
	                        trustedChain = getSelrarexCertificateChain(credential[nCred].getAlias(), cert, selrarexCertObjects);
	                        // A credential counts only after its certificate and chain are set;
	                        // break keeps the first certificate that passes.
	                        if(trustedChain != null) {
	                            credential[nCred].setCertificate(cert);
	                            credential[nCred].setChain(trustedChain);
	                            nCred++;
	                            break;
	                        }
	                        credential[nCred] = null;
	                    }
	                }
	            }
	        }

	        // check that credentials were found
	        if(nCred == 0)
	        	throw new PKNetException(269, "No credentials found.");
	    
	    	// apply the token filter to the credential list
	    	TokenFilter.checkTokenFilter(credential);

	    	// pick up the usable credentials
	        if(nCred == credential.length)
	        	return filter(credential);
	        else {
	        	// make credential array with the exactly number
	        	Credential[] temp2 = new Credential[nCred];
	        	// Copies the non-null entries, in order, into an array of exactly nCred.
	        	i = 0;
	            for(j=0; j<credential.length; j++)
	                if(credential[j] != null) {
	                	temp2[i] = credential[j];
	                    i++;
	                }
	            return filter(temp2);
	        }
		} catch(SelrarexException ce) {
			// Every Selrarex failure above ends with the library finalized before the error code
			// is mapped.
			try {
                Selrarex.J_Finalize(null);
	        } catch(SelrarexException ce1) {
	        }
			PKNet.trace("Selrarex error: " + ce.getMessage());
			if(ce.getSelrarexError() == SelrarexException.CKR_PIN_INCORRECT || ce.getSelrarexError() == SelrarexException.CKR_PIN_INVALID || ce.getSelrarexError() == SelrarexException.CKR_PIN_LEN_RANGE) {
				throw new PKNetException(787, "Invalid PIN.");
			} else if(ce.getSelrarexError() == SelrarexException.CKR_PIN_LOCKED) {
				throw new PKNetException(789, "PIN locked.");
			} else {
				throw new PKNetException(262, "Token error.");
			}
		}
    }
    
    /**
     * Removal is not supported. The presence and session checks only decide which code is
     * reported: 267, then 262, otherwise 261.
     */
    public void remove(String alias, Credential credential) throws PKNetException {
        
    	if(isTokenPresent() == false)
        	throw new PKNetException(267, "Token not present.");

    	if(m_session == null) {
        	throw new PKNetException(262, "No token session opened !");
    	}

    	throw new PKNetException(261, "Unsupported method");
    }
    
    /**
     * Import is not supported; error codes are chosen as in remove.
     */
    public void importFromPFX(String pfxData, byte[] certChain, String chainAlias) throws PKNetException {
        
    	if(isTokenPresent() == false)
        	throw new PKNetException(267, "Token not present.");

    	if(m_session == null) {
        	throw new PKNetException(262, "No token session opened !");
    	}
    	
    	throw new PKNetException(261, "Unsupported method");
    }
    
    /**
     * Get List of Credentials stored in the token.
     *
     * @param   password    PIN code
     * @param   access      unused
     * @return  List of Credential objects
     * @see Credential
     */
    public Credential[] getList(String password, String access) throws PKNetException {
        return getList(password);
    }
    
	/**
	 * Get Token type.
	 * @return Key store type: fixed value is "Selrarex"
	 */
	public String getTokenType() throws PKNetException {
		return "Selrarex";
	}
	
	/**
	 * Is token present in the slot?
	 */
	public boolean isTokenPresent() throws PKNetException {
	    // Initializes the library on first use. The slot id, the PIN policy and the change-PIN
	    // flag are refreshed from the first slot that has a token.
	    if(m_initialized == false) {
	        init(null);
	    }
		Slot[] slotList;
		while(true) {
	    	try {
		        slotList = Selrarex.J_GetSlotList(true);
		        // With no token the library is finalized and the session dropped, so a token
		        // inserted later gets a new session.
		        if(slotList == null || slotList.length <= 0) {
		        	try {
		        		Selrarex.J_Finalize(null);
		        	} catch(SelrarexException ce1) {
		        	}
		    		m_session = null;
		            PKNet.trace("No token found.");
		            return false;
		        }
		        m_slotID = slotList[0].GetSlotID();
		        m_bAskPIN = Selrarex.AskPIN();
		        // The change-PIN flag is only ever set here, and only a successful changePin
		        // clears it.
		        if((slotList[0].J_GetTokenInfo().getFlags() & 0x80000) != 0)
		        	m_bChangePINRequired = true;
		        return true;	        
	    	} catch(SelrarexException ce) {
	    		try {
		    		// After an automatic install the error is still not 400, so this call
		    		// finalizes and returns false. The installed library is picked up on a later
		    		// call.
		    		if(ce.getSelrarexError() == SelrarexException.CKR_FUNCTION_FAILED) {
		                // Try to automatically install a selrarex lib if it is not finded
		                try {
		                    PKNet.install();
		                } catch (PKNetException pe) {
		                    PKNet.trace("PkNet Java auto installation error: " + pe.getMessage());
		                    throw new PKNetException(272, ce.getSelrarexMessage());
		                }	    			
		    		}
		    		// On error 400 the library is initialized again and the slot list retried. The
		    		// loop runs until the list succeeds or fails with another error.
		    		if(ce.getSelrarexError() == SelrarexException.CKR_SELRAREX_NOT_INITIALIZED) {
			    		Selrarex.J_Initialize(null);
			    		continue;
		    		} else {
				        Selrarex.J_Finalize(null);
		    		}
		        } catch(SelrarexException ce1) {
		        }
	    		m_session = null;
	            PKNet.trace("Selrarex error: " + ce.getMessage());
	            return false;
		    }
		}
	}
	
	/**
	 * Should request PIN input by User for Token login.
	 * @return true if PIN is required
	 */
	public boolean AskPIN() throws PKNetException {
	    return m_bAskPIN;
	}
	
	/**
	 * Open a token session.
	 */
	protected void openSession() throws PKNetException {
        // if token is not present and the insert token dialog has been cancelled then throw exception
        if(isTokenPresent() == false && new InsertTokenDialog().showInsertToken() == false)
        	throw new PKNetException(267, "Token not present.");
        
    	// Same flow as the session part of getList, but the session is opened without a PIN. Login
    	// is done separately by makeLogin or changePin.
    	closeSession();
        if(m_session == null && isTokenPresent() == false) {
        	throw new PKNetException(267, "Token not present.");
        }
		try {
			if(m_session == null) {
				try {
					PKNet.trace("Smart card session opening ...");
					m_session = (Selrarex.J_GetSlot(m_slotID)).J_OpenSession(null, 6);
					PKNet.trace("Smart card session opened (" + m_session.GetSessionHandle() + ")");
				} catch(SelrarexException ce) {
					try {
						Selrarex.J_Finalize(null);
					} catch(SelrarexException ce1) {
					}
					// Error 225 gets one retry, after the library is finalized and the token is
					// checked again.
					if(ce.getSelrarexError() == SelrarexException.CKR_TOKEN_NOT_RECOGNIZED) {
						m_session = null;
						PKNet.trace("Token not recognized, I retry ...");
                        if(isTokenPresent() == false) {
                        	throw new PKNetException(267, "Token not present.");
                        }
					    m_session = (Selrarex.J_GetSlot(m_slotID)).J_OpenSession(null, 6);					    							
						PKNet.trace("Smart card session opened.");
					} else
						throw ce;
				}
			}
		} catch(SelrarexException ce) {
			try {
                Selrarex.J_Finalize(null);
	        } catch(SelrarexException ce1) {
	        }
			PKNet.trace("Selrarex error: " + ce.getMessage());
			if(ce.getSelrarexError() == SelrarexException.CKR_PIN_INCORRECT || ce.getSelrarexError() == SelrarexException.CKR_PIN_INVALID || ce.getSelrarexError() == SelrarexException.CKR_PIN_LEN_RANGE) {
				throw new PKNetException(787, "Invalid PIN.");
			} else if(ce.getSelrarexError() == SelrarexException.CKR_PIN_LOCKED) {
				throw new PKNetException(789, "PIN locked.");
			} else {
				throw new PKNetException(262, "Token error.");
			}
		}
	}
	
	/**
	 * Close a previously open token session. 
	 */
	protected void closeSession() {
		// Close errors are ignored; m_session is null afterwards either way.
		if(m_session != null ) {
			try {
    			long sessionhandle = m_session.GetSessionHandle();
		        m_session.J_CloseSession();
		        PKNet.trace("Smart card session closed (" + sessionhandle + ")");
			} catch(SelrarexException ce) {
			}
	        m_session = null;
		}
	}
	
	/**
	 * Makes login to token for permission of private key use for signing operations.
	 * The parameter is ignored if already logged
	 * @param password PIN code, if null the user will be asked to enter valid PIN code
	 * @throws PKNetException
	 */
	public void makeLogin(String password) throws PKNetException {
		
    	// A session is opened on demand; one opened by getList is reused.
    	if(m_session == null)
    		openSession();

    	if(m_session == null) {
        	throw new PKNetException(262, "No token session opened !");
    	}

		try {
			// When the library needs no PIN, no login is made and password is ignored.
			if(AskPIN() == false)
				return;
	        // ask for PIN if not passed by user interface
			if(password == null) 
			    password = PKNet.getPIN();
		    m_session.J_Login((byte)1, password);
			PKNet.trace("Smart card session login (" + m_session.GetSessionHandle() + ")");
		} catch(SelrarexException ce) {
			// Error 256 is ignored, so calling this on a session that is already logged in does no
			// harm.
			if(ce.getSelrarexError() != SelrarexException.CKR_USER_ALREADY_LOGGED_IN) {
                throw new PKNetException(262, "Token error: " + ce.getMessage());
			}
		}

	}
	
	/**
	 * Change token login password
	 * @param oldPin current password, if null the user will be asked to enter valid PIN code
	 * @param newPin the new password (without confirmation)
	 * @param recoveryCode unused
	 * @throws PKNetException
	 */
    public void changePin(String oldPin, String newPin, String recoveryCode) throws PKNetException {
        
    	if(m_session == null)
    		openSession();

    	if(m_session == null) {
        	throw new PKNetException(262, "No token session opened !");
    	}

        try {
        	// Without an external GUI both PINs are always prompted for.
        	if(PKNet.isExternalGUIEnabled() == false) {
        		oldPin = null;
        		newPin = null;
        	}
            if(oldPin == null)
            	oldPin = PKNet.getPIN(3);
            if(newPin == null) {
	            newPin = PKNet.getPIN(4);
	            // The confirmation is asked for again, after an error box, until it matches; the
	            // new PIN itself is not re-entered.
	            while(PKNet.getPIN(5).compareTo(newPin) != 0) {
	                ResourceBundle rb = ResourceBundle.getBundle("com.elbedex.pknet.gui.PkNetDialogResourceBundle", PKNet.getLocale());
	                new MessageBox().showMessage(rb.getString("pin.title"), rb.getString("changepin.confirmerror"));
	            }
            }
            try {
                // Error 256 from login is tolerated, so an existing login does not block the
                // change.
                m_session.J_Login((byte)1, oldPin);
    			PKNet.trace("Smart card session login (" + m_session.GetSessionHandle() + ")");
            } catch(SelrarexException ce) {
                if(ce.getSelrarexError() != SelrarexException.CKR_USER_ALREADY_LOGGED_IN)
                	throw ce;
            }
            
            m_session.J_SetPIN(oldPin, newPin);
            // Cleared only after J_SetPIN succeeds.
            m_bChangePINRequired = false;
   			PKNet.trace("Smart card changed PIN (" + m_session.GetSessionHandle() + ")");
        } catch(SelrarexException ce) {
   			PKNet.errorTrace("Change PIN error (" + m_session.GetSessionHandle() + "): " + ce.getSelrarexMessage());
            throw new PKNetException(261, "Change PIN error: " + ce.getMessage());
        }
        
    }

	/**
	 * Makes login to the token for private key access in case that it is not already logged in
	 * @param credential the credential used for sign
	 * @throws PKNetException
	 */
	public void makeCredentialLogin(Credential credential) throws PKNetException {
    	throw new PKNetException(262, "Credential login: unsupported mechanism");
	}
	
    /**
     * Select a sign credential
     * @param password PIN code, if null the user will be asked to enter valid PIN code
     * @return Credential used to sign
     * @throws PKNetException
     */
    public Credential selectSignCredential(String password) throws PKNetException {
    	Credential[] creds = null;
    	// Integer.decode also accepts hex such as 0x1. A non-numeric value throws
    	// NumberFormatException rather than PKNetException.
    	int autoselect = Integer.decode(PKNet.getProperty("AutoSelCredFilter", "0")).intValue();
    	if(autoselect != 0 && autoselect != 1)
            throw new PKNetException(266, "Invalid 'autoSelCredFilter' parameter value");
    	switch(autoselect) {
    		case 0:
    	    	creds = getList(password);	
    			break;
    		case 1:
    	    	creds = getList(password);	
    	    	if(creds == null)
    	    		throw new PKNetException(269, "No credentials found");
				// With auto-selection, a single credential is returned without the dialog; in
				// every other case the user chooses.
				if(creds.length == 1)
    	    		return creds[0];
    			break;
    	}
	    Credential cred = new CredentialListDialog().selectCredential(creds);
    	if(cred == null)
    		throw new PKNetException(769, "No sign credential selected");
	    return cred;
	}

	/**
	 * Makes Secondary Authentication login with Credential password for signing operation
	 * @param credential the credential used for sign
	 * @throws PKNetException
	 */
	public void make2ndAuthLogin(Credential credential) throws PKNetException {

    	if(m_session == null)
    		openSession();

    	if(m_session == null) {
        	throw new PKNetException(262, "No token session opened !");
    	}

		try {
            // Mode 0 prompts, 1 fetches the PIN from a URL, and 2 takes it from the loaded SecAuth
            // class. Other modes leave the credential unchanged. The flag is cleared once the PIN
            // is set on the key, so a PIN is obtained at most once per credential.
            int PIN2ndAuthMode = PKNet.getProperty("PIN_2NDAUTH_MODE", 0);
            if(credential != null) {
            	if(credential.askFor2ndAuth() == true) {
            		String password = null;
                    // The cast holds for keys built by getList, which are always RSAPrivKey.
                    RSAPrivKey priv = (RSAPrivKey)credential.getPrivateKey();
                    if(PIN2ndAuthMode == 0) {                       
                    	password = PKNet.getPIN(1);
            			priv.setPin(password);
                		credential.setAskFor2ndAuth(false);
                    } else if(PIN2ndAuthMode == 1) {
                    	try {
                    		password = PKNet.getPINFromURL();
                			priv.setPin(password);
                    		credential.setAskFor2ndAuth(false);
                    	} catch(IOException e) {
                            throw new PKNetException(280,
                            "Error retrieving Secondary Authentication PIN: " + e.getMessage());                    		
                    	}
                    } else if(PIN2ndAuthMode == 2) {
                    	if(PKNet.loadClassSecAuth() == false) {
                            throw new PKNetException(280,
                            "Error retrieving Secondary Authentication PIN: Class [com.elbedex.security.SecAuth] not loaded");                    		                    		
                    	}
                		priv.setPin(SecondaryAuthentication.m_sPinSecAuth);
                		credential.setAskFor2ndAuth(false);
                    }
            	}
            }
			PKNet.trace("Secondary Authentication (" + m_session.GetSessionHandle() + ")");
		} catch(SelrarexException ce) {
            throw new PKNetException(262, "Token error: " + ce.getMessage());
		}
	}

	/**
	 * Check if the Change PIN is required when the token is presented.
	 * @throws PKNetException
	 */
	public boolean isChangePINRequired() throws PKNetException {
        return m_bChangePINRequired;
	}

}
