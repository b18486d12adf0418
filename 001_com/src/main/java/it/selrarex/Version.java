package it.selrarex;

import java.io.Serializable;

/**
* Versione (major.minor) di hardware o firmware del token.
*/
public class Version implements Serializable
{
  private static final long serialVersionUID = 1L;
  private int m_major;
  private int m_minor;

  public Version(int major, int minor)
  {
    m_major = major;
    m_minor = minor;
  }
}
