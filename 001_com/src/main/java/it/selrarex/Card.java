package it.selrarex;

/**
* Tipo di carta: il reader in cui si trova e la libreria PKCS#11 che la gestisce.
*/
public abstract class Card
{
  protected String m_Reader;
  protected String m_Library;
  protected String m_LibraryPath;
  protected boolean m_askPIN;
  protected boolean m_freeLib;
  protected String m_fFullPath;

  public String getReader()
  {
    return m_Reader;
  }

  public String getLibraryPath()
  {
    return m_LibraryPath;
  }

  /**
  * Percorso completo dell'ultima libreria caricata per la carta, null se nessuna.
  */
  public String getlastLoadedLib()
  {
    return m_fFullPath;
  }

  public abstract boolean isEqual(Card c);
}
