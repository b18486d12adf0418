package it.selrarex;

/**
* Connessione tra l'applicazione e un token.
*/
public abstract class Session
{
  protected long m_sessionHandle;
  protected Slot m_slot;
  protected int m_flags;

  protected Session(Slot slot, int flags)
  {
    m_slot = slot;
    m_flags = flags;
  }

  public long GetSessionHandle()
  {
    return m_sessionHandle;
  }

  public abstract void J_CloseSession() throws SelrarexException;

  public abstract void J_Login(byte userType, String pin) throws SelrarexException;

  public abstract void J_SetPIN(String oldPin, String newPin) throws SelrarexException;

  public abstract SelrarexObject[] J_FindObjects(Attribute[] attr, int[] attrType) throws SelrarexException;

  public abstract Attribute J_GetAttributeValue(long object, int attr) throws SelrarexException;

  public abstract void J_SignInit(Mechanism mechanism, long key) throws SelrarexException;

  public abstract byte[] J_Sign(byte[] data, int nOffset, int nLength) throws SelrarexException;
}
