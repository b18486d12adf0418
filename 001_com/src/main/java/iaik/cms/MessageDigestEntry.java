package iaik.cms;

import iaik.asn1.structures.AlgorithmID;

/**
 * An entry which stores the information about a message digest.
 * MessageDigestEntries are used by the SignedDataOutputStream
 * as a list of one or more "ongoing" computations of hash values.
 * During the streaming process all accociated entries
 * are piped through the hashing engines in order to compute 
 * the hash value of the user defined stream content.
 */
class MessageDigestEntry {

  /** CMS digest algorithm */
  AlgorithmID algorithmId;

  /** the signed data output strean, the owner of this entry */
  private final SignedDataOutputStream signedDataOS;

  /** the hash engine computing the digest */
  OutputStreamHashEngine hashEngine;

  /** the digest value (if already computed) */
  byte[] digest;

  /** state (enabled / disabled) */
  boolean active;

  /**
   * Returns this entry's hash code
   *
   * @return a hash code value for this object.
   */
  public int hashCode() {
    return algorithmId.getAlgorithm().hashCode();
  }

  /** 
   * Sets the digest for this MessageDigestEntry. 
   *
   * @param digest the digest computed so far
   */
  void setDigest(final byte[] digest) {
    this.digest = digest;
  }

  /** 
   * Getter method for the computed message-digest value.
   *
   * @return MessageDigest-Octets
   * @exception CMSRuntimeException if the MessageDigest-Engine is not initialized yet.
   */
  byte[] computeDigest() throws CMSRuntimeException {
    if (digest == null) {
      if (hashEngine == null) {
      throw new CMSRuntimeException("MessageDigest engine not initialized yet!");
      } else if (hashEngine.getOutputStream() == null) {
      throw new CMSRuntimeException("Cannot calculate message digest value. OututStream not set yet!");
      }
      digest = hashEngine.getHash();
    }
    return digest;
  }

  /** 
   * Use this method to enable or disable this entry
   * 
   * @param state is this message digest entry active?
   */
  void setActive(final boolean state) {
    active = state;
  }

  /** 
   * State of this message digest entry.
   * 
   * @return is this message digest entry active?
   */
  boolean isActive() {
    return active;
  }

  /** 
   * Compares this instance with another.
   *
   * @param obj the object to compare with
   * 
   * @return true / false
   */    
  public boolean equals(Object obj) {
    try {
          if (obj instanceof MessageDigestEntry) {
            return (algorithmId.getImplementationName().equals(((MessageDigestEntry)obj).algorithmId.getImplementationName()));
          } else if (obj instanceof AlgorithmID) {
            return (algorithmId.getImplementationName().equals(((AlgorithmID)obj).getImplementationName()));
          }
      } catch (Exception ex) {
        // treated as not equal
      }
    return false;
  }

  /**
   * Creates a new, enabled entry for the given algorithm.
   */
  MessageDigestEntry(final SignedDataOutputStream signedDataOutputStream, final AlgorithmID algorithmId) {
    this(signedDataOutputStream);
    this.algorithmId = algorithmId;
  }

  /**
   * Creates a new, enabled entry.
   */
  MessageDigestEntry(final SignedDataOutputStream signedDataOutputStream) {
    signedDataOS = signedDataOutputStream;
    active = true;
  }

}
