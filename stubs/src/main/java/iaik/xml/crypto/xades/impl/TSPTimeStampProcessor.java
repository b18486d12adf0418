// Small replacement for the unavailable vendor class, backed by the JDK.
package iaik.xml.crypto.xades.impl;

import iaik.xml.crypto.xades.timestamp.TimeStampException;
import iaik.xml.crypto.xades.timestamp.TimeStampToken;

import javax.xml.crypto.OctetStreamData;

/** Makes the time-stamp tokens of XAdES time-stamp properties from the data they cover. */
public abstract class TSPTimeStampProcessor {

  public abstract TimeStampToken timeStamp(OctetStreamData data) throws TimeStampException;
}
