package it.selrarex;

import it.selrarex.util.HexString;

import java.io.File;

public class CCIDCard extends Card
{
  protected byte[] m_ATR;
  protected byte[] m_ATRMask;

  public CCIDCard(String reader, String atr, String atrMask, String library, String path)
  {
    init(reader, atr, atrMask, library, path);
  }
  
  public CCIDCard(String reader, String atr, String atrMask, String fullLibPath)
  {
    File f = new File(fullLibPath);
    String filePath = f.getParent();
    String fileName = f.getName();
    init(reader, atr, atrMask, fileName, filePath);
  }
  
  protected void init(String reader, String atr, String atrMask, String library, String path)
  {
    this.m_Reader = reader;
    if (atr != null && atr.length() > 0 )
      m_ATR = HexString.parseHexString(atr);
    if (atrMask != null && atrMask.length() > 0)
      m_ATRMask = HexString.parseHexString(atrMask);
    else
      m_ATRMask = null;
    if (m_ATRMask != null && m_ATR != null)
    {
      // L'ATR viene memorizzato gia' mascherato con la maschera di AND.
      for(int i = 0; i < m_ATRMask.length; i++)
        m_ATR[i] = (byte)(m_ATR[i] & m_ATRMask[i]);
    }
    
    m_Library = library;
    m_LibraryPath = path;
    m_askPIN = true;
    m_freeLib = true;
    m_fFullPath = null;
  }
  
  // Costruttore con specifica della ATR con maschera di AND.
  public CCIDCard(String reader, String atr, String atrMask, String library, boolean askPin, boolean freeLib)
  {
    init( reader, atr, atrMask, library, askPin, freeLib, null);
  }
  
  public CCIDCard(String reader, String atr, String atrMask, String library, boolean askPin, boolean freeLib, String FullPathDriver)
  {
    init( reader, atr, atrMask, library, askPin, freeLib, FullPathDriver);
  }
  
  protected void init(String reader, String atr, String atrMask, String library, boolean askPin, boolean freeLib, String FullPathDriver)
  {
    this.m_Reader = reader;
    m_ATR = HexString.parseHexString(atr);

    if (atrMask != null && atrMask.length() > 0)
      m_ATRMask = HexString.parseHexString(atrMask);
    else
      m_ATRMask = null;
    
    if (m_ATRMask !=null)
    {
      // L'ATR viene memorizzato gia' mascherato con la maschera di AND.
      for(int i = 0; i < m_ATRMask.length; i++)
        m_ATR[i] = (byte)(m_ATR[i] & m_ATRMask[i]);
    }
    
    m_Library = library;
    m_LibraryPath = FullPathDriver;
    m_askPIN = askPin;
    m_freeLib = freeLib;
    m_fFullPath = null;
  }

  /**
  * Costruttore <code>CCIDCard</code> a partire dal nome del reader e dall'ATR,
  * senza maschera e senza libreria.
  * @param readerName Nome del reader.
  * @param atr ATR della carta.
  */
  CCIDCard(String readerName, byte[] atr)
  {
    this.m_Reader = readerName;
    this.m_ATR = atr;
    this.m_ATRMask = null;
    this.m_Library = null;
    this.m_askPIN = true;
    this.m_freeLib = true;
    this.m_fFullPath = null;
  }

  /**
  * Si ottiene l'ATR da cui identificare la tessera.
  */
  public byte[] getATR()
  {
    return m_ATR;
  }

  public byte[] getATRMask()
  {
    return m_ATRMask;
  }

  /**
  * Per verificare l'uguaglianza tra due Cards.
  */
  public boolean isEqual(Card c)
  {
    if (!c.getClass().equals(this.getClass()))
      return false;
    { 
      byte[] altro = ((CCIDCard)(c)).getATR();
      byte[] mioUno = this.m_ATR;
      if(mioUno == null || altro == null || mioUno.length != altro.length)
        return false;

      byte[] mask = this.m_ATRMask;
      if(mask == null)
      {
        for(int i = 0; i < altro.length; i++)
        {
          if(mioUno[i] != altro[i])
            return false;
        }
      }
      else
      {
        // L'ATR proprio e' gia' mascherato: si maschera quello dell'altra carta.
        for(int i = 0; i < altro.length && i < mask.length; i++)
        {
          int a, b;
          a = mioUno[i];
          b = altro[i] & mask[i];
          if (a != b)
            return false;
        }
      }
    } 
    String altro = c.getReader();
    if(this.m_Reader==null)
      return true;
    if((this.m_Reader.length()>0) && ((altro == null) || (altro.length() == 0) || (altro.indexOf(this.m_Reader)<0)))
      return false;
    return true;
  }
}
