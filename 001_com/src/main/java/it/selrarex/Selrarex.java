package it.selrarex;

import java.io.File;
import java.util.Properties;

/**
* Punto di accesso al wrapper: carica la libreria nativa "selrarex" e la libreria PKCS#11
* della carta (proprieta' SelrarexLibraryPath) e ne restituisce gli slot. Stato statico:
* una sola carta per processo.
*/
public class Selrarex
{
  private static final String WRAPPER_VERSION = "1.0.0";
  private static Card m_card = null;

  /**
  * Versione del wrapper, nota senza caricare la libreria nativa.
  */
  public static String getWrapperLibraryVersion()
  {
    return WRAPPER_VERSION;
  }

  public static synchronized boolean isInstanceCreated()
  {
    return m_card != null;
  }

  /**
  * Se la libreria PKCS#11 o il wrapper nativo non si trovano lancia l'errore
  * CKR_FUNCTION_FAILED (6), che porta il chiamante a installarli.
  */
  public static synchronized void createInstance(Properties properties) throws SelrarexException
  {
    String path = properties == null ? null : properties.getProperty("SelrarexLibraryPath");
    if (path == null || !new File(path).isFile())
      throw new SelrarexException("createInstance", SelrarexException.CKR_FUNCTION_FAILED, "PKCS#11 library not found: " + path);
    try
    {
      System.loadLibrary("selrarex");
    }
    catch (UnsatisfiedLinkError e)
    {
      throw new SelrarexException("createInstance", SelrarexException.CKR_FUNCTION_FAILED, e.getMessage());
    }
    File f = new File(path).getAbsoluteFile();
    m_card = new HIDCard("", f.getName(), f.getPath());
  }

  public static synchronized void J_Initialize(Object initArgs) throws SelrarexException
  {
    if (m_card == null)
      throw new SelrarexException("J_Initialize", SelrarexException.CKR_SELRAREX_NOT_INITIALIZED, "no instance");
    initializeLibrary(m_card.getLibraryPath());
    m_card.m_fFullPath = m_card.getLibraryPath();
  }

  /**
  * Chiude la libreria PKCS#11 e, se la carta lo chiede (m_freeLib), la scarica.
  */
  public static synchronized void J_Finalize(Object reserved) throws SelrarexException
  {
    if (m_card == null)
      throw new SelrarexException("J_Finalize", SelrarexException.CKR_SELRAREX_NOT_INITIALIZED, "no instance");
    finalizeLibrary(m_card.m_freeLib);
  }

  public static Card getCardLibrary(Slot slot)
  {
    return m_card;
  }

  public static boolean AskPIN()
  {
    return m_card == null || m_card.m_askPIN;
  }

  /**
  * L'autenticazione secondaria per chiave (CKA_ALWAYS_AUTHENTICATE) esiste da Cryptoki 2.20.
  */
  public static boolean askSecondandaryAuth() throws SelrarexException
  {
    return getCryptokiVersion() >= 0x0214;
  }

  public static native Slot[] J_GetSlotList(boolean tokenPresent) throws SelrarexException;

  public static native Slot J_GetSlot(int slotID) throws SelrarexException;

  private static native void initializeLibrary(String libraryPath) throws SelrarexException;

  private static native void finalizeLibrary(boolean freeLib) throws SelrarexException;

  private static native int getCryptokiVersion() throws SelrarexException;
}
