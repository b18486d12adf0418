package iaik.cms;

import iaik.asn1.structures.AlgorithmID;

import java.io.OutputStream;
import java.security.NoSuchAlgorithmException;
import java.util.Vector;

/**
 * The <tt>DigestList</tt> is a collection of <tt>MessageDigestEntry</tt>s. 
 * It is used by the <tt>SignedDataOutputStream</tt> for binary encoding.
 */
class DigestList extends Vector {

  /** the signed output stream, the owner of this collection */ 
  private final SignedDataOutputStream signedDataOS;

  /**
   * This method wraps the given <code>OutputStream</code> with the hash
   * engines of the active entries stored in this digest list. The wrapping
   * is done in a nested way, each engine wrapping the stream returned by
   * the previous one.
   *
   * @param os the <tt>OutputStream</tt> to wrap with the engines.
   * @param renewFinalEngine if <i>true</i> every active entry gets a new engine, otherwise only active entries without an engine.
   * @return the final OutputStream for writing data.
   */
  OutputStream wrapWithHashEngines(OutputStream os, final boolean renewFinalEngine) 
  throws NoSuchAlgorithmException {
    if (os != null) {
      // use the owner's provider, or the default one if none is set
      SecurityProvider securityProvider = SignedDataOutputStream.securityProviderOf(signedDataOS);
      if (securityProvider == null) {
        securityProvider = SecurityProvider.getSecurityProvider();
      }
      MessageDigestEntry mde;
      for (int i = 0; i < elementCount; i++) {
        mde = (MessageDigestEntry)elementData[i];
        if (mde.isActive() && (renewFinalEngine || (mde.hashEngine == null))) {
          try {
            mde.hashEngine = securityProvider.getOutputStreamHashEngine(mde.algorithmId, os);
                  os = mde.hashEngine.getOutputStream();
          } catch (Exception ex) {
            throw new NoSuchAlgorithmException(ex.toString());
          }
        }
      }
    }
    return os;
  }

  /**
   * Sets the message digest for the given algorithm ID.
   *
   * @param aid the algorithm for which the digest value is computed.
   * @param digest the message digest value for given algorithm ID.
   * @exception NoSuchAlgorithmException if there is no message digest entry for the algorithm ID.
   */
  void setDigest(AlgorithmID aid, byte[] digest) throws NoSuchAlgorithmException {
    findEntry(aid).setDigest(digest);
  }

  /**
   * Gets an array with all Algorithm IDs stored in this list.
   *
   * @return an array with Algorithm IDs.
   */
  AlgorithmID[] getAlgorithmIDs() {
    AlgorithmID[] aids = new AlgorithmID[elementCount]; 
    for (int i = 0; i < elementCount; i++) {
      aids[i] = ((MessageDigestEntry)elementData[i]).algorithmId;
    }
    return aids;
  }

  /**
   * Finds the accociated <tt>MessageDigestEntry</tt> for given algorithm ID.
   * 
   * @param aid the algorithm ID for which we search a message digest engine.
   * @return the <tt>MessageDigestEntry</tt> for given algorithm ID.
   * @exception NoSuchAlgorithmException if there is no message digest entry for the algorithm ID.
   */
  private MessageDigestEntry findEntry(AlgorithmID aid) throws NoSuchAlgorithmException {
    MessageDigestEntry mde;
    for (int i = 0; i < elementCount; i++) {
      mde = (MessageDigestEntry)elementData[i];
      if (mde.equals(aid)) {
        return mde;
      }
    }
    throw new NoSuchAlgorithmException("No such MessageDigest: " + aid.getName());
  }

  /** 
   * Getter method for the computed message-digest value.
   *
   * @param aid the algorithm ID for which we search a message digest engine.
   * @return MessageDigest-Octets
   * @exception CMSRuntimeException if the MessageDigest-Engine is not initialized yet.
   * @exception NoSuchAlgorithmException if there is no message digest entry for the algorithm ID.
   */
  byte[] digestFor(AlgorithmID aid) throws CMSRuntimeException, NoSuchAlgorithmException {
    return findEntry(aid).computeDigest();
  }

  /**
   * Tests whether the given algorithm is stored in this list.
   *
   * @param aid the algorithm.
   * @return <i>true</i> if there there is an entry for the given algorithm.
   */
  boolean hasEntry(AlgorithmID aid) {
    try {
      findEntry(aid);
      return true;
    } catch (Exception ex) {
      return false;
    }
  }

  /**
   * Adds an algorithm to this list. If there is already an entry for
   * the given algorithm, it is only enabled if <code>active</code> is <i>true</i>.
   *
   * @param aid the algorithm ID.
   * @param active if <i>true</i> the entry is enabled.
   * @return <i>true</i> if an entry was added or enabled.
   */
  boolean addAlgorithm(AlgorithmID aid, boolean active) {
    boolean entryAdded = false;
    if (!hasEntry(aid)) {
      // MessageDigest is not in list - add it
      MessageDigestEntry mde = new MessageDigestEntry(signedDataOS, aid);
      mde.setActive(active);
      addElement(mde);
      entryAdded = true;
    } else {
      // MessageDigest is already in list - enable it, if possible 
      if (active) {
        try {
          // enable MessageDigest
          MessageDigestEntry mde = findEntry(aid);
          // only act if we actually enable it
          if (!mde.isActive()) {
            mde.setActive(active);
            entryAdded = true;
          }
        } catch (NoSuchAlgorithmException ex) {
          // will never happen
        }
      }
    }
    return entryAdded;
  }

  /**
   * Creates a new instance of this class.
   *
   * @param signedDataOutputStream The SignedDataOutputStream, which owns this digest list.
   */
  DigestList(SignedDataOutputStream signedDataOutputStream) {
    this.signedDataOS = signedDataOutputStream;
  }

}
