package it.selrarex.nat;

import com.elbedex.pknet.PKNetException;

import it.selrarex.Attribute;
import it.selrarex.SelrarexException;
import it.selrarex.SelrarexObject;
import it.selrarex.Mechanism;
import it.selrarex.Session;
import it.selrarex.SessionInfo;
import it.selrarex.Slot;

/**
 * The Session class represents a connection between an application and a token.
 */
public final class NativeSession extends Session {

  /**
   * Pending-operation state. An Init method records its mechanism and key. The next operation call
   * passes them to native code together with the active flag, then clears them to false, null and
   * 0. Only the first call after an Init carries the recorded values. The Final, Recover and
   * dual-function calls take none of this state.
   */
  boolean encryptActive = false;
  long encryptKeyHandle = 0;
  Mechanism encryptMechanism = null;
  boolean decryptActive = false;
  long decryptKeyHandle = 0;
  Mechanism decryptMechanism = null;
  boolean signActive = false;
  long signKeyHandle = 0;
  Mechanism signMechanism = null;
  boolean verifyActive = false;
  long verifyKeyHandle = 0;
  Mechanism verifyMechanism = null;
  boolean wrapActive = false;
  long wrapKeyHandle = 0;
  Mechanism wrapMechanism = null;
  boolean unwrapActive = false;
  long unwrapKeyHandle = 0;
  Mechanism unwrapMechanism = null;
  boolean digestActive = false;
  Mechanism digestMechanism = null;
  boolean randomSeeded = false;
  byte randomSeed[] = null;

  protected NativeSession(Slot slot, int flags) {
    super(slot, flags);
    if (PKNetException.passCounter != 0) {
      PKNetException.toggleFlag = !PKNetException.toggleFlag;
    }
  }

  /**
   * Close the session right now.
   *
   * @throws SelrarexException if any kind of error occurs.
   */
  public native void J_CloseSession() throws SelrarexException;

  /**
   * Retrieves information about a session.
   *
   * @return a SessionInfo class.
   * @throws SelrarexException if any kind of error occurs.
   */
  public native SessionInfo J_GetSessionInfo() throws SelrarexException;

  /**
   * Returns the current crypto operation state.
   *
   * @return a byte array representing the current crypto operation state.
   * @throws SelrarexException if any kind of error occurs.
   */
  public native byte[] J_GetOperationState() throws SelrarexException;

  /**
   * Sets the specified crypto operation state.
   * 
   * @param opState a byte array used to restore the operation state.
   * @param encKey encrypt key.
   * @param encAuthKey encrypt key used for authentication.
   * @throws SelrarexException if any kind of error occurs.
   */
  public native void J_SetOperationState(byte[] opState, long encKey, long encAuthKey)
      throws SelrarexException;

  /**
   * Login to a session on a token.
   *
   * @param userType the access level granted to the application.
   * @param pin the PIN specified by the user to gain access to the private
   *        objects.
   * @throws SelrarexException if any kind of error occurs.
   */
  public native void J_Login(byte userType, String pin) throws SelrarexException;

  /**
   * Logout from a session on a token.
   *
   * @throws SelrarexException if any kind of error occurs.
   */
  public native void J_Logout() throws SelrarexException;

  /**
   * Initializes the normal user's PIN.
   * 
   * @param pin the normal user's PIN.
   * @throws SelrarexException if any kind of error occurs.
   */
  public native void J_InitPIN(String pin) throws SelrarexException;

  /**
   * Modifies the PIN of the user who is logged in.
   *
   * @param oldPin the old PIN.
   * @param newPin the new PIN.
   * @throws SelrarexException if any kind of error occurs.
   */
  public native void J_SetPIN(String oldPin, String newPin) throws SelrarexException;

  /**
   * Creates a new object.
   *
   * @param attr a template of attributes which represents the values that the
   *        object will be created with.
   * @return a long which identifies the object created.
   * @throws SelrarexException if any kind of error occurs.
   */
  public native long J_CreateObject(Attribute[] attr) throws SelrarexException;

  /**
   * Copies an already existing object. The attributes specified in the template
   * are set/modified or added respectively.
   *
   * @param object the CK_OBJECT_HANDLE of the object to copy.
   * @param attr an array of attributes, the object to create should have after
   *        the creation.
   * @return the object created.
   * @throws SelrarexException if any kind of error occurs.
   */
  public native long J_CopyObject(long object, Attribute[] attr) throws SelrarexException;

  /**
   * Destroys an object.
   *
   * @param object the CK_OBJECT_HANDLE of the object to destroy.
   * @throws SelrarexException if any kind of error occurs.
   */
  public native void J_DestroyObject(long object) throws SelrarexException;

  /**
   * Obtains the size of an object in bytes.
   *
   * @param object the CK_OBJECT_HANDLE of the object to measure.
   * @return the size of the object.
   * @throws SelrarexException if any kind of error occurs.
   */
  public native int J_GetObjectSize(long object) throws SelrarexException;

  /**
   * Obtains value of several attributes of an object.
   *
   * @param object the CK_OBJECT_HANDLE of the object to get value of
   *        attributes.
   * @param attrType the attribute names whose value must be get.
   * @return an attribute template.
   * @throws SelrarexException if any kind of error occurs.
   */
  public native Attribute[] J_GetAttributeValue(long object, int[] attrType)
      throws SelrarexException;

  /**
   * Obtains value of an attribute.
   *
   * @param object the CK_OBJECT_HANDLE of the object to get value of attribute.
   * @param attr one attribute whose value must be get.
   * @return an attribute.
   * @throws SelrarexException if any kind of error occurs.
   */
  public native Attribute J_GetAttributeValue(long object, int attr) throws SelrarexException;

  /**
   * Modifies the value of attributes of an object.
   *
   * @param object the CK_OBJECT_HANDLE of the object to set value of
   *        attributes.
   * @param attr the template of attributes to be set.
   * @throws SelrarexException if any kind of error occurs.
   */
  public native void J_SetAttributeValue(long object, Attribute[] attr) throws SelrarexException;

  /**
   * Searches for an object in the slot.
   *
   * @param attr a template of searched attributes.
   * @return an array of CK_OBJECT_HANDLE.
   * @throws SelrarexException if any kind of error occurs.
   */
  public native long[] J_FindObjects(Attribute[] attr) throws SelrarexException;

  /**
   * Searches for an object in the slot returning the found object, itself.
   *
   * @param attr a template of searched attributes.
   * @param attrType the attributes to be returned to the user.
   * @return an array of the found objects.
   * @throws SelrarexException if any kind of error occurs.
   */
  public native SelrarexObject[] J_FindObjects(Attribute[] attr, int[] attrType)
      throws SelrarexException;

  /**
   * Prepares for an encrypt operation.
   * 
   * @param mechanism the mechanism to use for the encrypt operation.
   * @param key the key.
   * @throws SelrarexException if any error occurs.
   */
  public void J_EncryptInit(Mechanism mechanism, long key) throws SelrarexException {
    // Nothing reaches native code here. The mechanism and key are passed with the flag set to true
    // on the next J_Encrypt or J_EncryptUpdate, so an unusable mechanism or key shows up on that
    // call, not on this one.
    encryptActive = true;
    encryptKeyHandle = key;
    encryptMechanism = mechanism;
  }

  /**
   * Encrypts plainText to the encryptedData. The output byte array must
   * already exist.
   * 
   * @param plainText plain data to be enciphered.
   * @param plainTextOffset the offset into plainText array where data starts.
   * @param plainTextLength the plainText length to encrypt.
   * @param encryptedData output array for encrypted data
   * @param encryptedDataOffset the offset into encryptedData array where to copy
   *        the bytes. This method doesn't check the encryptedData length.
   * @return the encryptedData number of output bytes.
   * @throws SelrarexException if any error occurs.
   */
  public int J_Encrypt(byte[] plainText, int plainTextOffset, int plainTextLength,
      byte[] encryptedData, int encryptedDataOffset) throws SelrarexException {

    // The state is cleared only after the native call returns. If it throws, the recorded
    // mechanism and key stay, and a repeated call passes them again.
    int ret =
        J_Encrypt(m_sessionHandle, encryptActive, encryptMechanism, encryptKeyHandle, plainText,
            plainTextOffset, plainTextLength, encryptedData, encryptedDataOffset);
    // After this, another J_Encrypt without a new J_EncryptInit passes false, null and 0.
    encryptActive = false;
    encryptKeyHandle = 0;
    encryptMechanism = null;
    return ret;

  }

  protected native int J_Encrypt(long sessionHandle, boolean encryptActive,
      Mechanism encryptMechanism, long encryptKeyHandle, byte[] plainText, int plainTextOffset,
      int plainTextLength, byte[] encryptedData, int encryptedDataOffset)
          throws SelrarexException;

  /**
   * Encrypts plainText and returns the encrypted data.
   * 
   * @param plainText plain data to be enciphered.
   * @param plainTextOffset the offset into plainText array where data starts.
   * @param plainTextLength the plainText length to encrypt.
   * @return the encryptedData The encrypted output
   * @throws SelrarexException if any error occurs.
   */
  public byte[] J_Encrypt(byte[] plainText, int plainTextOffset, int plainTextLength)
      throws SelrarexException {

    // Cleared the same way as the offset variant, and likewise only after a normal return.
    byte[] ret = J_Encrypt(m_sessionHandle, encryptActive, encryptMechanism, encryptKeyHandle,
        plainText, plainTextOffset, plainTextLength);
    encryptActive = false;
    encryptKeyHandle = 0;
    encryptMechanism = null;
    return ret;
  }

  protected native byte[] J_Encrypt(long sessionHandle, boolean encryptActive,
      Mechanism encryptMechanism, long encryptKeyHandle, byte[] plainText, int plainTextOffset,
      int plainTextLength) throws SelrarexException;

  public int J_EncryptUpdate(byte[] plainText, int plainTextOffset, int plainTextLength,
      byte[] encryptedData, int encryptedDataOffset) throws SelrarexException {

    int ret =
        J_EncryptUpdate(m_sessionHandle, encryptActive, encryptMechanism, encryptKeyHandle,
            plainText, plainTextOffset, plainTextLength, encryptedData, encryptedDataOffset);
    // Update clears the state as well. In a multi-part encryption only the first update receives
    // the recorded mechanism and key, and later updates pass false, null and 0.
    encryptActive = false;
    encryptKeyHandle = 0;
    encryptMechanism = null;
    return ret;

  }

  protected native int J_EncryptUpdate(long sessionHandle, boolean encryptActive,
      Mechanism encryptMechanism, long encryptKeyHandle, byte[] plainText, int plainTextOffset,
      int plainTextLength, byte[] encryptedData, int encryptedDataOffset)
          throws SelrarexException;

  public byte[] J_EncryptUpdate(byte[] plainText, int plainTextOffset, int plainTextLength)
      throws SelrarexException {

    byte[] ret = J_EncryptUpdate(m_sessionHandle, encryptActive, encryptMechanism, encryptKeyHandle,
        plainText, plainTextOffset, plainTextLength);
    encryptActive = false;
    encryptKeyHandle = 0;
    encryptMechanism = null;
    return ret;

  }

  protected native byte[] J_EncryptUpdate(long sessionHandle, boolean encryptActive,
      Mechanism encryptMechanism, long encryptKeyHandle, byte[] plainText, int plainTextOffset,
      int plainTextLength) throws SelrarexException;

  public native int J_EncryptFinal(byte[] encryptedData, int encryptedDataOffset)
      throws SelrarexException;

  public native byte[] J_EncryptFinal() throws SelrarexException;

  public void J_DecryptInit(Mechanism mechanism, long key) throws SelrarexException {
    // Unlike encrypt, the native init runs right away, so a bad mechanism or key fails here. The
    // fields below are then left unchanged. The active flag is set to false because the native
    // init has already run.
    J_DecryptInit(m_sessionHandle, mechanism, key);
    decryptActive = false;
    decryptKeyHandle = key;
    decryptMechanism = mechanism;
  }

  public native void J_DecryptInit(long sessionHandle, Mechanism mechanism, long key)
      throws SelrarexException;

  public int J_Decrypt(byte[] encryptedData, int encryptedDataOffset, int encryptedDataLength,
      byte[] data, int dataOffset) throws SelrarexException {

    // Cleared only after a normal return, as in the encrypt calls.
    int ret =
        J_Decrypt(m_sessionHandle, decryptActive, decryptMechanism, decryptKeyHandle,
            encryptedData, encryptedDataOffset, encryptedDataLength, data, dataOffset);
    decryptActive = false;
    decryptKeyHandle = 0;
    decryptMechanism = null;
    return ret;

  }

  private native int J_Decrypt(long sessionHandle, boolean decryptActive,
      Mechanism decryptMechanism, long decryptKeyHandle, byte[] encryptedData,
      int encryptedDataOffset, int encryptedDataLength, byte[] data, int dataOffset)
          throws SelrarexException;

  public byte[] J_Decrypt(byte[] encryptedData, int encryptedDataOffset, int encryptedDataLength)
      throws SelrarexException {

    byte[] ret = J_Decrypt(m_sessionHandle, decryptActive, decryptMechanism, decryptKeyHandle,
        encryptedData, encryptedDataOffset, encryptedDataLength);
    decryptActive = false;
    decryptKeyHandle = 0;
    decryptMechanism = null;
    return ret;

  }

  private native byte[] J_Decrypt(long sessionHandle, boolean decryptActive,
      Mechanism decryptMechanism, long decryptKeyHandle, byte[] encryptedData,
      int encryptedDataOffset, int encryptedDataLength) throws SelrarexException;

  public int J_DecryptUpdate(byte[] encryptedData, int encryptedDataOffset,
      int encryptedDataLength, byte[] data, int dataOffset) throws SelrarexException {

    // Only the first update after J_DecryptInit passes the recorded mechanism and key. Later
    // updates get false, null and 0.
    int ret =
        J_DecryptUpdate(m_sessionHandle, decryptActive, decryptMechanism, decryptKeyHandle,
            encryptedData, encryptedDataOffset, encryptedDataLength, data, dataOffset);
    decryptActive = false;
    decryptKeyHandle = 0;
    decryptMechanism = null;
    return ret;

  }

  private native int J_DecryptUpdate(long sessionHandle, boolean decryptActive,
      Mechanism decryptMechanism, long decryptKeyHandle, byte[] encryptedData,
      int encryptedDataOffset, int encryptedDataLength, byte[] data, int dataOffset)
          throws SelrarexException;

  public byte[] J_DecryptUpdate(byte[] encryptedData, int encryptedDataOffset,
      int encryptedDataLength) throws SelrarexException {

    byte[] ret = J_DecryptUpdate(m_sessionHandle, decryptActive, decryptMechanism, decryptKeyHandle,
        encryptedData, encryptedDataOffset, encryptedDataLength);
    decryptActive = false;
    decryptKeyHandle = 0;
    decryptMechanism = null;
    return ret;

  }

  private native byte[] J_DecryptUpdate(long sessionHandle, boolean decryptActive,
      Mechanism decryptMechanism, long decryptKeyHandle, byte[] encryptedData,
      int encryptedDataOffset, int encryptedDataLength) throws SelrarexException;

  public native int J_DecryptFinal(byte[] data, int dataOffset) throws SelrarexException;

  public native byte[] J_DecryptFinal() throws SelrarexException;

  /**********************************************************************************************
   ** Digest Functions
   **********************************************************************************************/

  public void J_DigestInit(Mechanism mechanism) throws SelrarexException {
    // Deferred like encrypt. Only a mechanism is recorded, since digesting takes no key at init.
    digestActive = true;
    digestMechanism = mechanism;
  }

  public byte[] J_Digest(byte[] data, int nOffset, int nLength) throws SelrarexException {

    // Cleared after a normal return, so a second J_Digest without a new init passes false and
    // null.
    byte[] ret = J_Digest(m_sessionHandle, digestActive, digestMechanism, data, nOffset, nLength);
    digestActive = false;
    digestMechanism = null;
    return ret;

  }

  private native byte[] J_Digest(long sessionHandle, boolean digestActive,
      Mechanism digestMechanism, byte[] data, int nOffset, int nLength) throws SelrarexException;

  public int J_Digest(byte[] data, int nOffset, int nLength, byte[] digest, int nPos)
      throws SelrarexException {

    int ret =
        J_Digest(m_sessionHandle, digestActive, digestMechanism, data, nOffset, nLength, digest, nPos);
    digestActive = false;
    digestMechanism = null;
    return ret;

  }

  public native int J_Digest(long sessionHandle, boolean digestActive, Mechanism digestMechanism,
      byte[] data, int nOffset, int nLength, byte[] digest, int nPos) throws SelrarexException;

  public void J_DigestUpdate(byte[] data, int nOffset, int nLength) throws SelrarexException {

    // The first of J_DigestUpdate or J_DigestKey after the init carries the mechanism. Any later
    // call in the same operation passes false and null.
    J_DigestUpdate(m_sessionHandle, digestActive, digestMechanism, data, nOffset, nLength);
    digestActive = false;
    digestMechanism = null;

  }

  public native void J_DigestUpdate(long sessionHandle, boolean digestActive,
      Mechanism digestMechanism, byte[] data, int nOffset, int nLength) throws SelrarexException;

  public void J_DigestKey(long key) throws SelrarexException {
    // J_DigestKey consumes the recorded state just as an update does.
    J_DigestKey(m_sessionHandle, digestActive, digestMechanism, key);
    digestActive = false;
    digestMechanism = null;
  }

  public native void J_DigestKey(long sessionHandle, boolean digestActive,
      Mechanism digestMechanism, long key) throws SelrarexException;

  public native byte[] J_DigestFinal() throws SelrarexException;

  public native int J_DigestFinal(byte[] digest, int nPos) throws SelrarexException;

  /**********************************************************************************************
   ** Signature functions
   **********************************************************************************************/

  public void J_SignInit(Mechanism mechanism, long key) throws SelrarexException {

    // As with decrypt, the native init runs here first. If it throws, the previous sign state is
    // kept. Otherwise the key and mechanism are recorded with the flag false, since nothing is
    // left to initialize.
    this.J_SignInit(m_sessionHandle, mechanism, key);
    signActive = false;
    signKeyHandle = key;
    signMechanism = mechanism;

  }

  public native void J_SignInit(long sessionHandle, Mechanism mechanism, long key)
      throws SelrarexException;

  public int J_Sign(byte[] data, int nOffset, int nLength, byte[] signature, int nPos)
      throws SelrarexException {

    int counter = PKNetException.passCounter;

    // The state is cleared only when the native call returns normally.
    int ret = J_Sign(m_sessionHandle, signActive, signMechanism, signKeyHandle, data, nOffset, nLength,
        signature, nPos);
    signActive = false;
    signMechanism = null;
    signKeyHandle =0;
    if (PKNetException.toggleFlag) {
      counter++;
      PKNetException.passCounter = counter;
    }
    return ret;

  }

  private native int J_Sign(long sessionHandle, boolean signActive, Mechanism signMechanism,
      long signKeyHandle, byte[] data, int nOffset, int nLength, byte[] signature, int nPos)
          throws SelrarexException;

  public byte[] J_Sign(byte[] data, int nOffset, int nLength) throws SelrarexException {

    byte[] ret = J_Sign(m_sessionHandle, signActive, signMechanism, signKeyHandle, data, nOffset, nLength);
    signActive = false;
    signMechanism = null;
    signKeyHandle = 0;
    return ret;

  }

  private native byte[] J_Sign(long sessionHandle, boolean signActive, Mechanism signMechanism,
      long signKeyHandle, byte[] data, int nOffset, int nLength) throws SelrarexException;

  public void J_SignUpdate(byte[] data, int nOffset, int nLength) throws SelrarexException {

    // Only the first update after J_SignInit passes the recorded key and mechanism.
    this.J_SignUpdate(m_sessionHandle, signActive, signMechanism, signKeyHandle, data, nOffset,
        nLength);
    signActive = false;
    signMechanism = null;
    signKeyHandle = 0;
  }

  private native void J_SignUpdate(long sessionHandle, boolean signActive, Mechanism signMechanism,
      long signKeyHandle, byte[] data, int nOffset, int nLength) throws SelrarexException;

  public native int J_SignFinal(byte[] signature, int nPos) throws SelrarexException;

  public native byte[] J_SignFinal() throws SelrarexException;

  /**
   * Sign-recover and verify-recover have their own native init and record nothing in the fields
   * above.
   */
  public native void J_SignRecoverInit(Mechanism mechanism, long key)
      throws SelrarexException;

  public native int J_SignRecover(byte[] data, int nOffset, int nLength, byte[] signature, int nPos)
      throws SelrarexException;

  public native byte[] J_SignRecover(byte[] data, int nOffset, int nLength)
      throws SelrarexException;

  public void J_VerifyInit(Mechanism mechanism, long key) throws SelrarexException {

    // Deferred like encrypt. The first J_Verify or J_VerifyUpdate passes the mechanism and key
    // with the flag set to true.
    verifyActive = true;
    verifyKeyHandle = key;
    verifyMechanism = mechanism;

  }

  public void J_Verify(byte[] data, int nOffset, int nLength, byte[] sign, int nSignPos,
      int nSignLen) throws SelrarexException {

    // If the native call throws, the recorded mechanism and key remain, and the next verify call
    // passes them again with the flag still true.
    J_Verify(m_sessionHandle, verifyActive, verifyMechanism, verifyKeyHandle, data, nOffset, nLength,
        sign, nSignPos, nSignLen);
    verifyActive = false;
    verifyKeyHandle = 0;
    verifyMechanism = null;
  }

  public native void J_Verify(long sessionHandle, boolean verifyActive, Mechanism verifyMechanism,
      long verifyKeyHandle, byte[] data, int nOffset, int nLength, byte[] sign, int nSignPos,
      int nSignLen) throws SelrarexException;

  public void J_VerifyUpdate(byte[] data, int nOffset, int nLength) throws SelrarexException {

    J_VerifyUpdate(m_sessionHandle, verifyActive, verifyMechanism, verifyKeyHandle, data, nOffset,
        nLength);
    // Later updates in the same operation pass false, null and 0.
    verifyActive = false;
    verifyKeyHandle = 0;
    verifyMechanism = null;
  }

  public native void J_VerifyUpdate(long sessionHandle, boolean verifyActive,
      Mechanism verifyMechanism, long verifyKeyHandle, byte[] data, int nOffset, int nLength)
          throws SelrarexException;

  public native void J_VerifyFinal(byte[] sign, int nSignPos, int nSignLen)
      throws SelrarexException;

  public native void J_VerifyRecoverInit(Mechanism mechanism, long key)
      throws SelrarexException;

  public native int J_VerifyRecover(byte[] signature, int nSignPos, int nSignLen, byte[] data,
      int nPos) throws SelrarexException;

  public native byte[] J_VerifyRecover(byte[] signature, int nSignPos, int nSignLen)
      throws SelrarexException;

  public native int J_DigestEncryptUpdate(byte[] data, int nOffset, int nLength,
      byte[] enc, int nPos) throws SelrarexException;

  public native int J_DecryptDigestUpdate(byte[] enc, int nOffset, int nLength,
      byte[] data, int nPos) throws SelrarexException;

  public native int J_SignEncryptUpdate(byte[] data, int nOffset, int nLength,
      byte[] enc, int nPos) throws SelrarexException;

  public native int J_DecryptVerifyUpdate(byte[] enc, int nOffset, int nLength,
      byte[] data, int nPos) throws SelrarexException;

  public native long J_GenerateKey(Mechanism mechanism, Attribute[] attr)
      throws SelrarexException;

  public native long[] J_GenerateKeyPair(Mechanism mechanism, Attribute[] publicAttr,
      Attribute[] privateAttr) throws SelrarexException;

  public native byte[] J_WrapKey(Mechanism mechanism, long wrappingKey, long key)
      throws SelrarexException;

  public native long J_UnwrapKey(Mechanism mechanism, long unwrappingKey, byte[] wrappedKey,
      int nPos, int nwrappedKeyLen, Attribute[] attr)
          throws SelrarexException;

  public native long J_DeriveKey(Mechanism mechanism, long baseKey, Attribute[] attr)
      throws SelrarexException;

  public void J_SeedRandom(byte[] seed, int nOffset, int nLength) throws SelrarexException {

    // The range is copied, so later changes to the caller's array do not alter the stored seed. A
    // negative nLength throws NegativeArraySizeException here. A range outside seed makes the copy
    // throw IndexOutOfBoundsException before randomSeeded is set.
    randomSeed = new byte[nLength];
    System.arraycopy(seed, nOffset, randomSeed, 0, nLength);
    // randomSeeded is never reset. The same seed goes with every later J_GenerateRandom call until
    // J_SeedRandom replaces it.
    randomSeeded = true;

  }

  public void J_GenerateRandom(byte[] randomData, int nOffset, int nLength)
      throws SelrarexException {

    // Before any J_SeedRandom the flag is false and the seed is null. The output goes into
    // randomData from nOffset for nLength bytes.
    J_GenerateRandom(m_sessionHandle, randomSeeded, randomSeed, randomData, nOffset, nLength);

  }

  protected native void J_GenerateRandom(long sessionHandle, boolean randomSeeded,
      byte[] seed, byte[] randomData, int nOffset, int nLength)
          throws SelrarexException;

  public native void J_GetFunctionStatus() throws SelrarexException;

  public native void J_CancelFunction() throws SelrarexException;

}
