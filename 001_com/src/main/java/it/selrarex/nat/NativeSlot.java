package it.selrarex.nat;

import com.elbedex.pknet.PKNetException;

import it.selrarex.SelrarexException;
import it.selrarex.EventNotify;
import it.selrarex.MechanismInfo;
import it.selrarex.Session;
import it.selrarex.Slot;
import it.selrarex.SlotInfo;
import it.selrarex.TokenInfo;

/**
 * The Slot class represents a logical reader that potentially contains a token.
 */
public final class NativeSlot extends Slot {

  protected NativeSlot(int slotHandle) {
    
    super(slotHandle);
  }

  /**
   * Obtain information about a particular slot in the system.
   * 
   * @return a slot info j-structure representing informations about the
   *         selected slot.
   * @throws SelrarexException if any kind of error occurs.
   */
  public native SlotInfo J_GetSlotInfo() throws SelrarexException;

  /**
   * Obtain information about the token into the slot.
   * 
   * @return a TokenInfo class representing informations about the selected
   *         token.
   * @throws SelrarexException if any kind of error occurs.
   */
  public native TokenInfo J_GetTokenInfo() throws SelrarexException;

  /**
   * Obtain a list of mechanisms supported by a slot.
   * 
   * @return an array representing the types of mechanism supported by the
   *         slot.
   * @throws SelrarexException if any kind of error occurs.
   */
  public native int[] J_GetMechanismList() throws SelrarexException;

  /**
   * Obtain information about a particular mechanism.
   * 
   * @param type the type of the mechanism we want to inquire about.
   * @return an MechanismInfo class representing the informations about the
   *         selected mechanism.
   * @throws SelrarexException if any kind of error occurs.
   */
  public native MechanismInfo J_GetMechanismInfo(int type) throws SelrarexException;

  /**
   * Initialize a token.
   * 
   * @param soPin a string representing the SO PIN.
   * @param label a string representing the new label for the token.
   * @throws SelrarexException if any kind of error occurs.
   */
  public native void J_InitToken(String soPin, String label) throws SelrarexException;

  /**
   * Open a connection between an application and a particular token.
   * 
   * @param application not used.
   * @param flags the session flags.
   * 
   * @return a <code>Session</code> class representing the newly connection
   *         between the application and the token.
   * @throws SelrarexException if any kind of error occurs.
   */
  public Session J_OpenSession(final EventNotify application, int flags)
      throws SelrarexException {

    // The application argument is ignored. Only flags reach the native call.
    Session ret = null;

    try {
      ret = J_OpenSession(flags);
    } catch (SelrarexException ex) {
      if (PKNetException.passCounter == 0) {
        // on error 177 release unreferenced sessions and retry once
        if (ex.getSelrarexError() != SelrarexException.CKR_SESSION_COUNT) {
          throw ex;
        }
        // System.gc only requests a collection, so the retry can fail again with the same error.
        System.gc();
      }
      // The retry happens only once. Its exception is not caught and goes straight to the caller.
      ret = J_OpenSession(flags);
    }
    return ret;

  }

  /**
   * Open a connection between an application and a particular token.
   * 
   * @param flags the session flags.
   * 
   * @return a <code>Session</code> class representing the newly connection
   *         between the application and the token.
   * @throws SelrarexException if any kind of error occurs.
   */
  public native Session J_OpenSession(int flags) throws SelrarexException;

  /**
   * Open a connection between an application and a particular token.
   * 
   * @param application not used.
   * @param flags the session flags.
   * @param userType the user type logged in with the PIN.
   * @param pin the PIN used to log in.
   * 
   * @return a <code>Session</code> class representing the newly connection
   *         between the application and the token.
   * @throws SelrarexException if any kind of error occurs.
   */
  public Session J_OpenSession(final EventNotify application, int flags, byte userType,
      String pin) throws SelrarexException {

    // Same retry rule as the two-argument overload. The application argument is ignored here as
    // well.
    Session ret = null;

    try {
      ret = J_OpenSession(flags, userType, pin);
    } catch (SelrarexException ex) {
      if (PKNetException.passCounter == 0) {
        // on error 177 release unreferenced sessions and retry once
        if (ex.getSelrarexError() != SelrarexException.CKR_SESSION_COUNT) {
          throw ex;
        }
        // The collection is only requested, so the retry below can still fail.
        System.gc();
      }
      // A single retry. Any exception it throws goes to the caller.
      ret = J_OpenSession(flags, userType, pin);
    }
    return ret;
  }

  /**
   * Open a connection between an application and a particular token.
   * 
   * @param flags the session flags.
   * @param userType the user type logged in with the PIN.
   * @param pin the PIN used to log in.
   * 
   * @return a <code>Session</code> class representing the newly connection
   *         between the application and the token.
   * @throws SelrarexException if any kind of error occurs.
   */
  public native Session J_OpenSession(int flags, byte userType, String pin)
      throws SelrarexException;

  /**
   * Close all sessions which an application has established with a token.
   * 
   * @throws SelrarexException if any kind of error occurs.
   */
  public native void J_CloseAllSessions() throws SelrarexException;
}
