package it.selrarex;

/**
* Oggetto del token: handle e attributi letti (null dove non disponibili).
*/
public class SelrarexObject
{
  private long m_handle;
  private Attribute[] m_attributes;

  public SelrarexObject(long handle, Attribute[] attributes)
  {
    m_handle = handle;
    m_attributes = attributes;
  }

  public long getHandle()
  {
    return m_handle;
  }

  public Attribute[] getAttributes()
  {
    return m_attributes;
  }
}
