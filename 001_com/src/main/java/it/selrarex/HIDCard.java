/*
 * Matches a card reached through a library file against another card: same class, the same library
 * path ignoring case when this one has a path, and a reader name containing this card's reader
 * text.
 */
package it.selrarex;

public class HIDCard extends Card
{
  HIDCard(String shortSlotDescription, String fileName, String fullLibPath)
  {
    this.m_Reader = shortSlotDescription;
    this.m_Library = fileName;
    this.m_LibraryPath = fullLibPath;
    this.m_askPIN = true;
    this.m_freeLib = true;
    this.m_fFullPath = null;
  }

  public boolean isEqual(Card c)
  {
    if (!c.getClass().equals(this.getClass()))
      return false;
      
    String libPath = ((HIDCard)(c)).getLibraryPath();
    if(this.m_LibraryPath != null && this.m_LibraryPath.length() > 0)
    {
      if (libPath == null || libPath.length() == 0)
        return false;
      if (libPath.compareToIgnoreCase(this.m_LibraryPath) != 0)
        return false;
      // From here libPath holds the other card's reader name, not a path.
      libPath = c.getReader();
    }
    else
      libPath = c.getReader();
    if(this.m_Reader == null)
      return true;
    // A null or empty reader matches any reader; otherwise "ACS" matches "ACS ACR38U 0" by
    // substring.
    if((this.m_Reader.length() > 0) 
       && (libPath == null || libPath.length() == 0 || libPath.indexOf(this.m_Reader) < 0))
    {
      return false;
    }
    return true;
  }
}
