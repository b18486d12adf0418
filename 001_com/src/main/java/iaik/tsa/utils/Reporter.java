package iaik.tsa.utils;

import iaik.utils.Util;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class Reporter {

  /**
   * Used to write logs.
   */
   protected static BufferedWriter errorWriter  = null;

  /**
   * Used to write logs.
   */
   protected static BufferedWriter actionWriter  = null;

  /**
   * Used to format time/date in log files.
   */
   protected static SimpleDateFormat dateFormat  = null;

  /**
   * Path of the Action log file.
   */
   protected static String actionLogPath = "";

  /**
   * Path of the error log file.
   */
   protected static String errorLogPath = "";

  /**
   * Path of the binary log file.
   */
   protected static String binaryLogPath = "";

  /**
   * Name of the binary log file.
   */
   protected static String binaryFileName = decodeString(toXorChars(""));

  /**
   * Name of the error log file.
   */
   protected static String errorFileName = decodeString(toXorChars(""));

  /**
   * Name of the Action log file.
   */
   protected static String actionFileName = decodeString(toXorChars(""));

  /**
   * Name of the debug file.
   */
   protected static String debugFileName = decodeString(toXorChars(""));

  /**
   * This value sets the current debug level.
   */
   protected static int debugLevel = 0;

  /**
   * The maximum length of a line.
   */
   protected static final int maxLineLength = 500;

  public static final String LOCAL_HOST = decodeString(toXorChars(""));

  /**
   * When this value is used in printScreen(...), it signalizes that the
   * printed text should not be preceeded with a time/date.
   */
  public static final boolean DONT_WRITE_DATE = false;

  /**
   * When this value is used in printScreen(...), it signalizes 
   * that the printed text should not be written to the log file.
   */
  public static final boolean DONT_WRITE_TO_DISC = false;

  /**
   * When this value is used in printScreen(...), it signalizes that the
   * printed text should be preceeded with a time/date.
   */
  public static final boolean WRITE_DATE = true;

  /**
   * When this value is used in printScreen(...), it signalizes 
   * that the printed text should be written to the log file.
   */
  public static final boolean WRITE_TO_DISC = true;

  /**
   * This value signalizes the full debug level. Calls made with this level
   * are only performed when the debug level is set to at least this value.
   */
  public static final int FULL_DEBUG = 10;

  /**
   * This value signalizes a normal debug level. Calls made with this level
   * are performed when the debug level is set to at least this value.
   */
  public static final int NORMAL_DEBUG = 5;

  /**
   * This value signalizes that no debug should be performed.
   */
  public static final int NO_DEBUG = 0;

  protected static int unusedCount  = 0;

   protected static String unusedText = "";

  /**
   * This method writes text to the action log.
   */
  protected static void writeAction(String a_text) throws IOException {
    if(actionWriter == null) {
      actionWriter = new BufferedWriter(new FileWriter(actionLogPath + actionFileName, true));
    }
    actionWriter.write(a_text);
    actionWriter.newLine();

    // now flush the action writer.
    actionWriter.flush();   
  }

  /**
   * This method writes text to a special error log.
   */
  protected static void writeError(String a_text) throws IOException {
    if(errorWriter == null) {
      errorWriter = new BufferedWriter(new FileWriter(errorLogPath + errorFileName, true));
    }
    errorWriter.write(a_text);
    errorWriter.newLine();

    // now flush the error writer.
    errorWriter.flush();
  }
 
  /**
   * This method sets the filepath where the TsaServers error log is being 
   * written to.
   * It is possible to switch this path at runtime.
   * @param a_path where the log file should be written to.
   * @throws IOException if the given path is not a directory.
   */
  public static void setErrorLogFilePath(String a_path) throws IOException {
    File testFile = new File(a_path);
    if(testFile.isDirectory() == false){
      throw new IOException(encodedStrings[3] + a_path);
    }
    errorLogPath = testFile.getAbsolutePath() + "";
    // now when the directory is ok, reset the writer.
    if(errorWriter != null) errorWriter.close();
    errorWriter = null;
  }

  /**
   * This method sets the filepath where the TsaServers action log is being 
   * written to.
   * It is possible to switch this path at runtime.
   * @param a_path where the log file should be written to.
   * @throws IOException if the given path is not a directory.
   */
  public static void setActionLogFilePath(String a_path) throws IOException {
    File testFile = new File(a_path);
    if(testFile.isDirectory() == false){
      throw new IOException(encodedStrings[3] + a_path);
    }
    actionLogPath = testFile.getAbsolutePath() + "";
    // now when the directory is ok, reset the writer.
    if(actionWriter != null) actionWriter.close();
    actionWriter = null;
  }

  /**
   * This method sets the filepath where the TsaServers binary log is being 
   * written to.
   * It is possible to switch this path at runtime.
   * @param a_path where the log file should be written to.
   * @throws IOException if the given path is not a directory.
   */
  public static void setBinaryLogFilePath(String a_path) throws IOException {
    File testFile = new File(a_path);
    if(testFile.isDirectory() == false){
      throw new IOException(encodedStrings[3] + a_path);
    }
    binaryLogPath = testFile.getAbsolutePath() + "";
  }

   /**
   * This method sets the value of the debug level.
   *  @param a_level the new debug level which should be used. All calls with
   *                 a level lower or equal will be written out through 
   *                 Reporter.printScreen() and Reporter.writeLog(). 
   */
  public static void setDebugLevel(int a_level) {    
    debugLevel = a_level; 
  }
  
  /**
   * Writes binary data to a file named after the current system time.
   *
   * @param a_data byte array with the binary data.
   * @param a_level the debug level.
   * @return the time used as file name.
   */
  public static String writeFileToDisc(byte[] a_data, int a_level) {
    if(debugLevel < a_level) return "";
    String timeStamp = "";
    try{
      timeStamp = String.valueOf((new Date()).getTime());
      Util.saveToFile(a_data,
                      binaryLogPath + timeStamp);
    } catch (IOException ex) {
      Reporter.printScreen(encodedStrings[4] +
                           ex.toString(), WRITE_TO_DISC, WRITE_DATE, FULL_DEBUG);
    }
    return timeStamp;
  }

  /**
   * Use this method to write error text information together with the 
   * current system time into the error log and the action log.<br>
   * <br>
   * This will be done only if the debug level is set by setDebugLevel().
   * @param a_text the text which should be written into the error file.
   * @param a_debugLevel the debug level which is linked to this log.
   */
  public static void printError(String a_text, int a_debugLevel) {
    if(debugLevel < a_debugLevel) return;
    StringBuffer theText = new StringBuffer(timestamp());
    theText.append(a_text);
    try{
      writeError(theText.toString());
    } catch (IOException ex) {
      Reporter.printScreen(encodedStrings[2] +
                           ex.toString(), WRITE_TO_DISC, WRITE_DATE, FULL_DEBUG);
    }
    Reporter.printScreen(theText.toString(), WRITE_TO_DISC, DONT_WRITE_DATE,
                         FULL_DEBUG);
  }

  /**
   * Use this method to print text information on the screen and log it.
   * If the parameter #a_writeToDisc is set to DONT_WRITE_TO_DISC (or <b>false</b>), 
   * then NOTHING is written into the file. If TRUE, then a new entry is 
   * written into the log-File containing this text.
   * If the parameter #a_writeDate is set to <b>true</b>, then a date and timestamp
   * will preceed the text. A static option
   * is given by the constants: WRITE_DATE and DONT_WRITE_DATE.
   * 
   * This will be done only if the debug level is set by setDebugLevel().
   * @param a_text the text which will be logged.
   * @param a_writeToDisc a boolean to signalize if the text should be
   * written into the file.
   * @param a_writeDate a boolean to signalize if the text should contain
   * a date.
   * @param a_debugLevel the debug level which is linked to this print.
   */
  public static void printScreen(String a_text, boolean a_writeToDisc,
                                 boolean a_writeDate, int a_debugLevel) {
    if(debugLevel < a_debugLevel) return;

    StringBuffer theText = null;
    if(a_writeDate == true){
      theText = new StringBuffer(timestamp());
      theText.append(a_text);
    }
    else {
      theText = new StringBuffer(a_text);
    }
    System.out.println(theText);

    if(a_writeToDisc == true) {
      try{
        writeAction(theText.toString());
      } catch (IOException ex) {
        System.err.println(encodedStrings[0] +
                           ex.getMessage());
      }
    }     
  }

  /**
   * Writes the message as a new entry into the action log file, but only 
   * if this level is set by setDebugLevel().
   * @param a_message message which should be written into the log file.
   * @param a_debugLevel the debug level which is linked to this log.
   * @param a_remoteIp address of the caller, put before the entry if given.
   */
  public static void writeLog(String a_message, int a_debugLevel,
                          String a_remoteIp) {
    if(debugLevel < a_debugLevel) return;
    StringBuffer theText = null;
    if((a_remoteIp == null) || (a_remoteIp.equals("") == true)){
      theText = new StringBuffer(timestamp());
    } else {
      theText = new StringBuffer(a_remoteIp + encodedStrings[1]);
      theText.append(timestamp());
    }
    theText.append(" " + a_message);
    try {
      writeAction(theText.toString());
    } catch (IOException ex) {
      System.err.println(encodedStrings[0] +
                         ex.getMessage());
    }
  }

  /**
   * This method returns the precise time and date as a String.
   */
  protected static String timestamp() {
    Date date = new Date();

    if(dateFormat == null) {
      dateFormat = new SimpleDateFormat(TsaProperties.TIME_DATE_FORMAT);
    }

    return dateFormat.format(date);
  }

  /**
   * The protected Constructor, so that nobody else can create a Reporter.
   */
  protected Reporter() { }

 /**
  * This method xors the given chars, decodes them and interns the result.
  * @param a_xoredText the char array of the text which was xored.
  */
  private static String decodeString(char[] a_xoredText) {
    char[] decodedChars = a_xoredText;
    for(int i = 0; i < decodedChars.length; i++) {
      switch ((i % 5)) {
        case 0: decodedChars[i] = (char) (decodedChars[i] ^ 'p'); break;
        case 1: decodedChars[i] = (char) (decodedChars[i] ^ 25); break;
        case 2: decodedChars[i] = (char) (decodedChars[i] ^ ';'); break;
        case 3: decodedChars[i] = (char) (decodedChars[i] ^ 6); break;
        case 4: decodedChars[i] = (char) (decodedChars[i] ^ '('); break;
      }
    }
    return new String(decodedChars).intern(); 
  }
  
 /**
  * This method converts a text to a char array; a single char is
  * additionally xored.
  * @param a_text the text which should be converted.
  */
  private static char[] toXorChars(String a_text) {
    char[] tempChars = a_text.toCharArray();
    if((tempChars.length > 0) && (tempChars.length < 2)) {
      tempChars[0] = (char) (tempChars[0] ^ 0x28);
    }
    return tempChars; 
  }

  /**
   * Messages used in the log output.
   */
  private static final String[] encodedStrings = new String[] {
    decodeString(toXorChars("")),
    decodeString(toXorChars("")),
    decodeString(toXorChars("")),
    decodeString(toXorChars("")),
    decodeString(toXorChars("")),
  };
}
