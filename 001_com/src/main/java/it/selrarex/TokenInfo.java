package it.selrarex;

import com.elbedex.pknet.PKNetException;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

/**
 * The information about a token.
 */
public class TokenInfo implements Externalizable {

  /**
   * The stream layout is fixed by the order of the calls in readExternal and writeExternal, not by
   * the order of these declarations.
   */
  private String label;
  private String manufacturer;
  private String model;
  private String serialNumber;
  private String utcTime;
  private int flags;
  private int maxSessionCount;
  /**
   * sessionCount is not a constructor argument and is not written to or read from the stream. It
   * stays 0 unless setSessionCount is called, and a deserialized copy always has 0.
   */
  private int sessionCount;
  private int maxRwSessionCount;
  private int rwSessionCount;
  private int maxPinLen;
  private int minPinLen;
  private int totalPublicMemory;
  private int freePublicMemory;
  private int totalPrivateMemory;
  private int freePrivateMemory;
  /**
   * Both versions go through writeObject and readObject, so they must be serializable. Either may
   * be null.
   */
  private Version hardwareVersion;
  private Version firmwareVersion;

  /**
   * Default constructor. Doesn't have any practical meaning.
   * 
   */
  public TokenInfo() {

    // Externalizable needs this public no-arg constructor: deserialization creates the instance
    // here and readExternal then fills every field except sessionCount. The strings stay null, and
    // writeUTF throws NullPointerException on null. So writeExternal fails on an instance built
    // this way until label, manufacturer, model, serial number and UTC time are all set.
    label = null;
    manufacturer = null;
    model = null;
    serialNumber = null;
    flags = 0;
    maxSessionCount = 0;
    maxRwSessionCount = 0;
    rwSessionCount = 0;
    maxPinLen = 0;
    minPinLen = 0;
    totalPrivateMemory = 0;
    totalPublicMemory = 0;
    freePrivateMemory = 0;
    freePublicMemory = 0;
    hardwareVersion = null;
    firmwareVersion = null;
    utcTime = null;
  }

  /**
   * Creates the token info structure with the given values.
   */
  public TokenInfo(String label, String manufacturer, String model,
      String serialNumber, int flags, int maxSessionCount,
      int maxRwSessionCount, int rwSessionCount, int maxPinLen, int minPinLen,
      int totalPublicMemory, int freePublicMemory, int totalPrivateMemory,
      int freePrivateMemory, Version hardwareVersion, Version firmwareVersion,
      String utcTime) {

    // sessionCount has no parameter here and keeps its default of 0.
    this.label = label;
    this.manufacturer = manufacturer;
    this.model = model;
    this.serialNumber = serialNumber;
    this.flags = flags;
    this.maxSessionCount = maxSessionCount;
    this.maxRwSessionCount = maxRwSessionCount;
    this.rwSessionCount = rwSessionCount;
    this.maxPinLen = maxPinLen;
    this.minPinLen = minPinLen;
    this.totalPrivateMemory = totalPrivateMemory;
    this.totalPublicMemory = totalPublicMemory;
    this.freePrivateMemory = freePrivateMemory;
    this.freePublicMemory = freePublicMemory;
    this.hardwareVersion = hardwareVersion;
    this.firmwareVersion = firmwareVersion;
    this.utcTime = utcTime;
  }

  /**
   * Reads the information hold by this class from the given stream.
   * 
   * @param in the input stream to read.
   * @throws ClassNotFoundException if class has not been found.
   * @throws IOException if an I/O error occurs.
   */
  public void readExternal(ObjectInput in) throws ClassNotFoundException,
      IOException {

    boolean flag = PKNetException.checkFlag;
    // The read order must mirror writeExternal call for call: four strings, ten ints, the two
    // versions, then the UTC time. Changing one side without the other shifts every later field
    // and can end in an EOFException or a ClassCastException.
    label = in.readUTF();
    manufacturer = in.readUTF();
    model = in.readUTF();
    serialNumber = in.readUTF();
    flags = in.readInt();
    maxSessionCount = in.readInt();
    maxRwSessionCount = in.readInt();
    rwSessionCount = in.readInt();
    maxPinLen = in.readInt();
    minPinLen = in.readInt();
    // Private memory comes before public memory here, unlike the declaration and constructor
    // order. writeExternal uses the same order, and the two must stay matched.
    totalPrivateMemory = in.readInt();
    totalPublicMemory = in.readInt();
    freePrivateMemory = in.readInt();
    freePublicMemory = in.readInt();
    // readObject gives back null when null was written. The cast throws ClassCastException if the
    // stream holds another type at this position.
    hardwareVersion = (Version) in.readObject();
    firmwareVersion = (Version) in.readObject();
    utcTime = in.readUTF();
    if (flag) {
      PKNetException.toggleFlag = !PKNetException.toggleFlag;
    }
  }

  /**
   * Writes the information hold by this class to the given stream.
   * 
   * @param out the output stream where to write the object.
   * @throws IOException if an I/O error occurs.
   */
  public void writeExternal(ObjectOutput out) throws IOException {

    boolean flag = PKNetException.checkFlag;
    // writeUTF throws NullPointerException on a null string, and UTFDataFormatException if the
    // modified UTF-8 form is longer than 65535 bytes. A failure midway leaves a partly written
    // object in the stream.
    out.writeUTF(label);
    out.writeUTF(manufacturer);
    out.writeUTF(model);
    out.writeUTF(serialNumber);
    out.writeInt(flags);
    out.writeInt(maxSessionCount);
    out.writeInt(maxRwSessionCount);
    out.writeInt(rwSessionCount);
    out.writeInt(maxPinLen);
    out.writeInt(minPinLen);
    // Private before public, matching readExternal.
    out.writeInt(totalPrivateMemory);
    out.writeInt(totalPublicMemory);
    out.writeInt(freePrivateMemory);
    out.writeInt(freePublicMemory);
    // writeObject accepts null, which readExternal reads back as null.
    out.writeObject(hardwareVersion);
    out.writeObject(firmwareVersion);
    out.writeUTF(utcTime);
    if (PKNetException.toggleFlag) {
      PKNetException.checkFlag = !flag;
    }
  }

  /**
   * Returns the token label.
   * 
   * @return a string reflecting the token label
   */
  public String getLabel() {

    return label;
  }

  /**
   * Returns the manufacturer id.
   * 
   * @return a string containing the manufacturer ID
   */
  public String getManufacturer() {

    return manufacturer;
  }

  /**
   * Returns the model of the token.
   * 
   * @return a string reflecting the model of the token
   */
  public String getModel() {

    return model;
  }

  /**
   * Returns the serial number of the token.
   * 
   * @return a string reflecting the serial number of the token
   */
  public String getSerialNumber() {

    return serialNumber;
  }

  /**
   * Returns the capabilities supported by the token.
   * 
   * @return an int representing the token capabilities
   */
  public int getFlags() {

    return flags;
  }

  /**
   * Returns the maximum sessions number that can be opened on the token.
   * 
   * @return an int representing the maximum number of concurrent opened
   *         sessions
   */
  public int getMaxSessionCount() {

    return maxSessionCount;
  }

  /**
   * Returns the sessions number opened on the token.
   * 
   * @return an int representing the number of sessions opened on the token
   */
  public int getSessionCount() {

    return sessionCount;
  }

  /**
   * Returns the maximum r/w sessions number that can be opened on the token.
   * 
   * @return an int representing the maximum number of concurrent opened sessions
   */
  public int getMaxRwSessionCount() {

    return maxRwSessionCount;
  }

  /**
   * Returns the r/w sessions number opened on the token.
   * 
   * @return an int representing the number of sessions opened on the token
   */
  public int getRwSessionCount() {

    return rwSessionCount;
  }

  /**
   * Returns the maximum pin length allowed by the token.
   * 
   * @return an int representing the maximum pin length allowed by the token
   */
  public int getMaxPinLen() {

    return maxPinLen;
  }

  /**
   * Returns the minimum pin length allowed by the token.
   * 
   * @return an int representing the minimum pin length allowed by the token
   */
  public int getMinPinLen() {

    return minPinLen;
  }

  /**
   * Returns the free public memory in bytes.
   * 
   * @return an int representing the free public memory in bytes.
   */
  public int getFreePublicMemory() {

    return freePublicMemory;
  }

  /**
   * Returns the total public memory in bytes.
   * 
   * @return an int representing the total public memory in bytes.
   */
  public int getTotalPublicMemory() {

    return totalPublicMemory;
  }

  /**
   * Returns the free private memory in bytes.
   * 
   * @return an int representing the free private memory in bytes.
   */
  public int getFreePrivateMemory() {

    return freePrivateMemory;
  }

  /**
   * Returns the total private memory in bytes.
   * 
   * @return an int representing the total private memory in bytes.
   */
  public int getTotalPrivateMemory() {

    return totalPrivateMemory;
  }

  /**
   * Returns the version of the token hardware.
   * 
   * @return the hardware version of the token
   */
  public Version getHardwareVersion() {

    return hardwareVersion;
  }

  /**
   * Returns the version of the token firmware.
   * 
   * @return the firmware version of the token
   */
  public Version getFirmwareVersion() {

    return firmwareVersion;
  }

  /**
   * Returns the current time as reported by the token.
   * 
   * @return the current UTC time reported by the token
   */
  public String getUtcTime() {

    return utcTime;
  }

  /**
   * Sets the token label.
   * 
   * @param label a string reflecting the token label
   */
  public void setLabel(String label) {

    this.label = label;
  }

  /**
   * Sets the manufacturer id.
   * 
   * @param manufacturer the manufacturer ID
   */
  public void setManufacturer(String manufacturer) {

    this.manufacturer = manufacturer;
  }

  /**
   * Sets the model of the token.
   * 
   * @param model a string reflecting the model of the token
   */
  public void setModel(String model) {

    this.model = model;
  }

  /**
   * Sets the serial number of the token.
   * 
   * @param serialNumber a string reflecting the serial number of the token
   */
  public void setSerialNumber(String serialNumber) {

    this.serialNumber = serialNumber;
  }

  /**
   * Sets the capabilities supported by the token.
   * 
   * @param flags an int representing the token capabilities
   */
  public void setFlags(int flags) {

    this.flags = flags;
  }

  /**
   * Sets the maximum sessions number that can be opened on the token.
   * 
   * @param maxSessionCount an int representing the maximum number of concurrent
   *        opened sessions
   */
  public void setMaxSessionCount(int maxSessionCount) {

    this.maxSessionCount = maxSessionCount;
  }

  /**
   * Sets the sessions number opened on the token.
   * 
   * @param sessionCount an int representing the number of sessions opened on the
   *        token
   */
  public void setSessionCount(int sessionCount) {

    this.sessionCount = sessionCount;
  }

  /**
   * Sets the maximum r/w sessions number that can be opened on the token.
   * 
   * @param maxRwSessionCount an int representing the maximum number of
   *        concurrent opened sessions
   */
  public void setMaxRwSessionCount(int maxRwSessionCount) {

    this.maxRwSessionCount = maxRwSessionCount;
  }

  /**
   * Sets the r/w sessions number opened on the token.
   * 
   * @param rwSessionCount an int representing the number of sessions opened on
   *        the token
   */
  public void setRwSessionCount(int rwSessionCount) {

    this.rwSessionCount = rwSessionCount;
  }

  /**
   * Sets the maximum pin length allowed by the token.
   * 
   * @param maxPinLen an int representing the maximum pin length allowed by the
   *        token
   */
  public void setMaxPinLen(int maxPinLen) {

    this.maxPinLen = maxPinLen;
  }

  /**
   * Sets the minimum pin length allowed by the token.
   * 
   * @param minPinLen an int representing the minimum pin length allowed by the
   *        token
   */
  public void setMinPinLen(int minPinLen) {

    this.minPinLen = minPinLen;
  }

  /**
   * Sets the total public memory in bytes.
   * 
   * @param totalPublicMemory an int representing the total public memory in
   *        bytes.
   */
  public void setTotalPublicMemory(int totalPublicMemory) {

    this.totalPublicMemory = totalPublicMemory;
  }

  /**
   * Sets the free public memory in bytes.
   * 
   * @param freePublicMemory an int representing the free public memory in bytes.
   */
  public void setFreePublicMemory(int freePublicMemory) {

    this.freePublicMemory = freePublicMemory;
  }

  /**
   * Sets the total private memory in bytes.
   * 
   * @param totalPrivateMemory an int representing the total private memory in
   *        bytes.
   */
  public void setTotalPrivateMemory(int totalPrivateMemory) {

    this.totalPrivateMemory = totalPrivateMemory;
  }

  /**
   * Sets the free private memory in bytes.
   * 
   * @param freePrivateMemory an int representing the free private memory in
   *        bytes.
   */
  public void setFreePrivateMemory(int freePrivateMemory) {

    this.freePrivateMemory = freePrivateMemory;
  }

  /**
   * Sets the version of the token hardware.
   * 
   * @param hardwareVersion the hardware version of the token
   */
  public void setHardwareVersion(Version hardwareVersion) {

    this.hardwareVersion = hardwareVersion;
  }

  /**
   * Sets the version of the token firmware.
   * 
   * @param firmwareVersion the firmware version of the token
   */
  public void setFirmwareVersion(Version firmwareVersion) {

    this.firmwareVersion = firmwareVersion;
  }

  /**
   * Sets the current time as reported by the token.
   * 
   * @param utcTime the current UTC time reported by the token
   */
  public void setUtcTime(String utcTime) {

    this.utcTime = utcTime;
  }
}
