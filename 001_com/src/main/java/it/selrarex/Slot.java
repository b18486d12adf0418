package it.selrarex;

/**
* Reader logico che puo' contenere un token.
*/
public abstract class Slot
{
  protected int m_slotHandle;

  protected Slot(int slotHandle)
  {
    m_slotHandle = slotHandle;
  }

  public int GetSlotID()
  {
    return m_slotHandle;
  }

  public abstract TokenInfo J_GetTokenInfo() throws SelrarexException;

  public abstract Session J_OpenSession(EventNotify application, int flags) throws SelrarexException;

  /**
  * Apre la sessione ed esegue il login con userType e PIN.
  */
  public abstract Session J_OpenSession(EventNotify application, int flags, byte userType, String pin)
      throws SelrarexException;
}
