/*
 * Runs one operation chosen by the third argument (a server base URL, a session id and a method
 * name come first) and reports its outcome as a "name=value" line on stdout. The operations are:
 * moving documents to and from servlets on that server, picking, opening or removing local files,
 * signing files with a PKNet credential, preparing and sending a PCT envelope, syncing agenda and
 * deadline data from SOAP services at pda_url back to servlets, and fetching one document from
 * those services. init must run first, because it stores the base URL and session and installs the
 * TLS context every servlet call uses. For the signing and PW operations it also loads
 * WE.properties and initializes PKNet. The PW operations then build a second, smart-card TLS
 * context in initSSLSocket and send hand-written HTTP/1.0 requests over short-lived sockets held
 * in three fields, one per nesting level. Almost every method catches and prints its own errors,
 * so failures show up only as result codes.
 */
package elwe.air;

import com.elbedex.pknet.Credential;
import com.elbedex.pknet.SelrarexCredentials;
import com.elbedex.pknet.Envelope;
import com.elbedex.pknet.ICredentials;
import com.elbedex.pknet.PKNet;
import com.elbedex.pknet.PKNetException;

import elwe.PCT;
import elwe.XMLUtils;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Toolkit;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.Socket;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.Security;
import java.security.GeneralSecurityException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.activation.DataHandler;
import javax.activation.DataSource;
import javax.mail.Session;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.util.ByteArrayDataSource;
import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.KeyStoreBuilderParameters;
import javax.net.ssl.ManagerFactoryParameters;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509KeyManager;
import javax.net.ssl.X509TrustManager;
import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.callback.TextOutputCallback;
import javax.security.auth.callback.UnsupportedCallbackException;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

import org.apache.commons.codec.binary.Base64;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.w3c.dom.ls.LSInput;

/**
 * Public operations are meant to be called once per process after init. Shared state such as
 * credential, envelope, the two socket factories and the three sockets lives in fields, so the
 * private helpers of one operation can share it without passing it along.
 */
public class Java24
{
  /**
   * Base URL given as args[0]. getDocumentBase rebuilds a URL from it, and callers keep only its
   * protocol, host and port before appending fixed "/WE/..." paths, so any path in this value is
   * ignored.
   */
  private String apache_tomcat_url;
  /**
   * Sent as the JSESSIONID cookie on every servlet request, which lets the server attribute
   * uploads, downloads and synced data to the caller's web session instead of authenticating this
   * process separately.
   */
  private String http_session_id;
  
  /**
   * Holds a local file path on success, or ERROR_OPTION or CANCEL_OPTION. download sets
   * ERROR_OPTION first, and only download1 replaces it, once the whole body has been written.
   */
  public String result_download;
  /**
   * Set by upload to the sent file's path or ERROR_OPTION. collega reuses it for the chosen file's
   * path or CANCEL_OPTION.
   */
  public String result_upload;
  /**
   * Result of sign: ERROR_OPTION, CANCEL_OPTION, or the absolute path of a non-empty signed output
   * file set by sign2.
   */
  public String result_pknet;
  /**
   * During signPCT this doubles as an accumulator. Helpers append absolute paths joined by "|:|",
   * with "|F|" in front of files still to be signed, and "ERROR_0" means "nothing yet". The number
   * of parts is compared with the expected count to detect partial failures (ERROR_1, ERROR_2,
   * ERROR_3).
   */
  public String result_pct1;
  /**
   * Result of create: ERROR_0 until the server answers 200, ERROR_1 when the message exceeds the
   * size limit, OK_0 for action SEND and OK_1 for SAVE.
   */
  public String result_pct2;
  /**
   * Starts as OK in syncPW. initSSLSocket may set ERROR_1 or CANCEL, and any nested web-service or
   * servlet failure sets ERROR_10. ERROR_10 sticks, because nothing resets the field to OK during
   * the run.
   */
  public String result_pw;
  /**
   * Result of downloadDocumentoPW: the saved file path, ERROR_OPTION or CANCEL_OPTION.
   */
  public String result_download_documento_pw;
  
  /**
   * Loaded by init only for signDocument, signPCT, bustaPCT, syncPW and downloadDocumentoPW; for
   * every other method it stays null. Code that reads it (the PKNet setup in init and
   * initSSLSocket) therefore runs only on those paths.
   */
  private Properties wep;
  /**
   * Chosen by either sign1 for signing and by initSSLSocket for the TLS client key.
   * downloadDocumentoPW1 and downloadDocumentoPW2 read its fiscal code, so they depend on
   * initSSLSocket having set it.
   */
  private Credential credential;
  /**
   * Created fresh by each sign1 call and used by sign4 between startTransaction and
   * endTransaction.
   */
  private Envelope envelope;
  /**
   * Root URL of the SOAP services. Each openSSLSocketN connects to its host and port, while the
   * request line carries the full service URL.
   */
  private String pda_url;
  /**
   * Built in init from a context that offers no client key. It is used for servlet connections
   * only when the base URL is https.
   */
  private SSLSocketFactory https_socket_factory;
  /**
   * Built once by initSSLSocket from the smart-card key store and used by createSSLSocket, so
   * every ws* call needs initSSLSocket to have completed this step.
   */
  private SSLSocketFactory ssl_socket_factory;
  /**
   * There is one socket per nesting level. Level 1 carries searches and document downloads, level
   * 2 the per-fascicolo profile requested while a search is processed, and level 3 the parties
   * list requested inside a profile. Each socket carries exactly one HTTP/1.0 request, because the
   * response is read until the server closes the connection.
   */
  private SSLSocket ssl_socket_1;
  private SSLSocket ssl_socket_2;
  private SSLSocket ssl_socket_3;
  /**
   * Created by syncPW. The search methods append their counts to it, so they must only run after
   * syncPW has built the window.
   */
  private JTextArea text_area_pw;
  
  /**
   * Arguments after the third depend on the method name, as the list below shows. "<:>" separates
   * list items within one argument.
   */
  public static void main(String[] args)
  {
    try
    {
      // Lets the caller pass absent values by position: an argument spelled "NULL" becomes null.
      // For example, signDocument with in = "NULL" reaches sign with null, which opens a file
      // chooser.
      for(int i=0; i < args.length; i++)
        if(args[i] != null && args[i].equals("NULL"))
          args[i] = null;
      // init must run before dispatch because it stores the base URL and session and installs the
      // TLS context used by every servlet call. An unknown method name runs init only and prints
      // nothing.
      Java24 java_24 = new Java24();
      //0, 1, 2: apache_tomcat_url, http_session_id, method_name
      //downloadDocument;   3, 4: document_path, directory_predefinita
      //uploadDocument;     3, 4, 5: upload_mode, download_path, document_path
      //collegaDocument;
      //openDocument;       3: download_path
      //removeDocument;     3: download_path
      //signDocument;       3, 4: in, out;
      //signPCT;            3, 4, 5: id_pratica, dati_atto_xml, document_paths
      //bustaPCT;           3, 4, 5, 6, 7, 8: id_pratica, id_documento, lista_documenti, ug_code, pec_risorsa, action
      //syncPW;             3, 4, 5, 6, 7, 8: id_risorsa, cf_risorsa, pda_url, ug_list, start_date, end_date
      //downloadDocumentoPW 3, 4, 5, 6, 7: pda_url, ug_code, archivio, id_documento_pw, directory_predefinita
      java_24.init(args[0], args[1], args[2]);
      if(args[2].equals("downloadDocument"))
      {
        // Boolean.parseBoolean yields true only for "true" in any case, so any other text,
        // including null, means "ask for a directory".
        java_24.download(args[3], Boolean.parseBoolean(args[4]));
      }
      else if(args[2].equals("uploadDocument"))
      {
        // upload_mode "R" renames the local file with a new timestamp before sending; any other
        // value sends it as it is.
        java_24.upload(args[3], args[4], args[5]);
      }
      else if(args[2].equals("collegaDocument"))
      {
        java_24.collega();
      }
      else if(args[2].equals("openDocument"))
      {
        java_24.open(args[3]);
      }
      else if(args[2].equals("removeDocument"))
      {
        java_24.remove(args[3]);
      }
      else if(args[2].equals("signDocument"))
      {
        java_24.sign(args[3], args[4]);
      }
      else if(args[2].equals("signPCT"))
      {
        // The int overload of download is the signPCT flow. Splitting args[5] on "<:>" gives the
        // documents: "a/x.pdf<:>|F|a/y.doc" yields two paths, the second marked for signing.
        java_24.download(Integer.parseInt(args[3]), args[4], args[5].split("<:>"));
      }
      else if(args[2].equals("bustaPCT"))
      {
        //args[8]: SEND o SAVE
        java_24.create(Integer.parseInt(args[3]), Integer.parseInt(args[4]), args[5].split("<:>"), args[6], args[7], args[8]);
      }
      else if(args[2].equals("syncPW"))
      {
        // Each ug_list item is "code flags", split on a space inside syncPW. A missing flags part
        // makes syncPW fail with ERROR_0.
        java_24.syncPW(Integer.parseInt(args[3]), args[4], args[5], args[6].split("<:>"), args[7], args[8]);
      }
      else if(args[2].equals("downloadDocumentoPW"))
      {
        // Integer.parseInt throws on a non-numeric id. The outer catch prints the exception, and
        // no result line is printed.
        java_24.downloadDocumentoPW(args[3], args[4], args[5], Integer.parseInt(args[6]), Boolean.parseBoolean(args[7]));
      }
    }
    catch(Throwable e)
    {
      // Any failure, including parse errors from the dispatch, is only printed. The exit code
      // below is always 0, so callers must read the "name=value" line on stdout.
      e.printStackTrace();
    }
    // Ends the JVM even while AWT threads started by the progress frames or dialogs are still
    // alive.
    System.exit(0);
  }
  
  /**
   * Only signDocument, signPCT, bustaPCT, syncPW and downloadDocumentoPW need the properties file
   * and PKNet, so the plain transfer methods run without any card library.
   */
  public void init(String apache_tomcat_url, String http_session_id, String method_name)
  {
    try
    {
      this.apache_tomcat_url = apache_tomcat_url;
      this.http_session_id = http_session_id;
      
      // HttpsURLConnection consults this verifier only after its built-in host name check has
      // failed. XHostnameVerifier always answers false, so a certificate whose name does not match
      // still ends the connection.
      HttpsURLConnection.setDefaultHostnameVerifier(new XHostnameVerifier());
      
      // XKeyManager offers no client certificate and XTrustManager delegates to the JDK default
      // trust store, so servlet connections rely on the session cookie. setDefault makes this
      // context the process default until initSSLSocket replaces it.
      SSLContext ssl_context = SSLContext.getInstance("TLS");
      ssl_context.init(   new KeyManager[]{new XKeyManager()}, 
                          new TrustManager[]{new XTrustManager()}, 
                          null);
      SSLContext.setDefault(ssl_context);
      https_socket_factory = ssl_context.getSocketFactory();
      
      // A missing file leaves wep empty rather than null, so the containsKey checks below and in
      // initSSLSocket still work.
      if(method_name.equals("signDocument") || method_name.equals("signPCT") || method_name.equals("bustaPCT") || method_name.equals("syncPW") || method_name.equals("downloadDocumentoPW"))
      {
        wep = new Properties();
        // The path is under the user's home, e.g. "/home/u/WE/WE.properties". It is the same WE
        // folder used for downloads and PCT staging.
        File wepf = new File(System.getProperty("user.home") + "/WE/WE.properties");
        if(wepf.exists())
          try(FileInputStream wep_in = new FileInputStream(wepf)) { wep.load(wep_in); }
      }
          
      // This block must follow the properties load, because SelrarexLibraryPath from wep, when
      // present, is passed on to PKNet.
      if(method_name.equals("signDocument") || method_name.equals("signPCT") || method_name.equals("bustaPCT") || method_name.equals("syncPW") || method_name.equals("downloadDocumentoPW"))
      {
        URL url = getDocumentBase();
        // The license image is read from the same server as the servlets, at path
        // /WE/pknetj.gif.p7m on its host and port.
        URL license_url = new URL(url.getProtocol() + "://" + url.getHost() + ":" + url.getPort() + "/WE/pknetj.gif.p7m");
        Properties p = new Properties();
        p.put("Log", "false");
        p.put("ImageFile", license_url.toString());
        if(wep.containsKey("SelrarexLibraryPath"))
          p.put("SelrarexLibraryPath", wep.getProperty("SelrarexLibraryPath"));
        // PKNet.init receives logging off, the image location and the optional library path. Later
        // calls to PKNet.GetCredentials in sign1 and initSSLSocket rely on this having run.
        PKNet.init(p);
      }
    }
    catch(Throwable e)
    {
      // A failure here is only printed. Fields set before it stay set, and later steps fail on
      // their own.
      e.printStackTrace();
    }
  }
  
  /**
   * Leaves an existing, empty directory. The PCT flow calls it before downloading, so stale files
   * from an earlier run never reach the envelope, and again after an error to discard partial
   * results.
   */
  private void cleanDirectory(File d)
  {
    try
    {
      if(d.exists())
        deleteDirectory(d);
      d.mkdirs();
    }
    catch(Throwable e)
    {
      e.printStackTrace();
    }
  }
  
  /**
   * Recurses depth first, because File.delete removes a directory only when it is empty. d must be
   * an existing directory.
   */
  private void deleteDirectory(File d)
  {
    File[] files = d.listFiles();
    for(int i=0; i < files.length; i++)
    {
      if(files[i].isDirectory())
        deleteDirectory(files[i]);
      else
        files[i].delete();
    }
    d.delete();
  }
  
  /**
   * The result starts as ERROR_OPTION. It changes only to CANCEL_OPTION here, or, inside
   * download1, to the written file's path.
   */
  public void download(String document_path, boolean directory_predefinita)
  {
    try
    {
      result_download = "ERROR_OPTION";
      
      File d = null;
      // true uses ~/WE, creating it if needed; otherwise a directory chooser decides.
      if(directory_predefinita)
      {
        d = new File(System.getProperty("user.home") + "/WE");
        if(d.exists() == false)
          d.mkdirs();
      }
      else
      {
        JFileChooser fc = new JFileChooser();
        fc.setDialogTitle("Save");
        fc.setFileHidingEnabled(true);
        fc.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
        int state = fc.showSaveDialog(null);
        // If the chooser ends with neither cancel nor approve, d stays null, and new File(null,
        // name) resolves the name against the working directory.
        if(state == JFileChooser.CANCEL_OPTION)
          result_download = "CANCEL_OPTION";
        else if(state == JFileChooser.APPROVE_OPTION)
          d = fc.getSelectedFile();
      }
      
      // Comparing with the literal lets the ERROR_OPTION start value proceed to the download.
      if(result_download.equals("CANCEL_OPTION") == false)
      {
        // Worked example: document_path "/docs/Atto.P7M" gives file_name "Atto.P7M", x = 4,
        // document_name "Atto", extension ".p7m" and the saved name "Atto_<millis>.p7m". With no
        // dot, "README" keeps x = 6 and an empty extension. The timestamp keeps repeated downloads
        // from overwriting each other.
        String file_name = document_path.substring(document_path.lastIndexOf('/') + 1);
        int x = (file_name.lastIndexOf('.') == -1) ? file_name.length() : file_name.lastIndexOf('.');
        String document_name = file_name.substring(0, x);
        String extension = file_name.substring(x, file_name.length()).toLowerCase();  //anche .P7M
        file_name = document_name + "_" + System.currentTimeMillis() + extension;
        File f = new File(d, file_name);
        download1(document_path, f.getAbsolutePath());
      }
    }
    catch(Throwable e)
    {
      e.printStackTrace();
    }
    System.out.println("downloadDocument=" + result_download);
  }
  
  /**
   * POSTs an empty body to DownloadServlet, naming the server path in a request header, then
   * streams the response to download_path while drawing a progress bar. setChunkedStreamingMode(0)
   * picks the default chunk size, so the request is never buffered whole.
   */
  private void download1(String document_path, String download_path)
  {
    try
    {
      File f = new File(download_path);
      URL url = getDocumentBase();
      URL download_servlet_url = new URL(url.getProtocol() + "://" + url.getHost() + ":" + url.getPort() + "/WE/servlet/DownloadServlet");
      HttpURLConnection download_servlet_connection = (HttpURLConnection)download_servlet_url.openConnection();
      if(url.getProtocol().equals("https"))
        ((HttpsURLConnection)download_servlet_connection).setSSLSocketFactory(https_socket_factory);
      download_servlet_connection.setDoInput(true);
      download_servlet_connection.setDoOutput(true);
      download_servlet_connection.setUseCaches(false);
      download_servlet_connection.setChunkedStreamingMode(0);
      download_servlet_connection.setRequestMethod("POST");
      // The session cookie is what authorizes the request. The path is URL-encoded as UTF-8 so any
      // character can travel in a header value.
      download_servlet_connection.setRequestProperty("Cookie", "JSESSIONID=" + http_session_id);
      download_servlet_connection.setRequestProperty("document_path", URLEncoder.encode(document_path, "UTF-8"));
      
      // A 300x60 frame centered on screen. For a 1920x1080 screen, x = (1920-300)/2 = 810 and y =
      // (1080-60)/2 = 510. The bar outline drawn below is 260 pixels wide.
      Frame frame = new Frame("Download del file in corso...");
      Dimension screen_size = Toolkit.getDefaultToolkit().getScreenSize();
      frame.setSize(new Dimension(300, 60));
      int x = (screen_size.width - frame.getWidth()) / 2;
      int y = (screen_size.height - frame.getHeight()) / 2;
      frame.setLocation(new Point(x, y));
      frame.setLayout(null);
      frame.setVisible(true);
      Graphics graphics = frame.getGraphics();
      graphics.setColor(new Color(32, 64, 96, 255));
      graphics.drawRect(20, 30, 260, 20);
      
      long current_value = 0;
      // getContentLength returns -1 when the length is unknown and 0 for an empty body.
      long total_value = download_servlet_connection.getContentLength();
      
      BufferedInputStream bis = new BufferedInputStream(download_servlet_connection.getInputStream());
      // An empty body (length 0) writes no file and leaves the result unchanged.
      if(total_value != 0)
      {
        BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(f));
        int next_byte = bis.read();
        while(next_byte != -1)
        {
          bos.write(next_byte);
          // Redraws every 1024 bytes. With a total of 10240, at byte 5120 the bar is
          // 5120*260/10240 = 130 pixels wide.
          if((current_value % 1024) == 0)
            graphics.fillRect(20, 30, (int)(current_value * 260 / total_value), 20);
          next_byte = bis.read();
          current_value++; 
        }
        bos.close();
        // Set only after the copy finishes and the file is closed, so a failure mid-stream keeps
        // the error result.
        result_download = f.getAbsolutePath();
      }
      bis.close();
      
      frame.dispose();
    }
    catch(Throwable e)
    {
      e.printStackTrace();
    }
  }
  
  /**
   * upload1 overwrites the result with the sent file's path only if it wrote at least one byte.
   */
  public void upload(String upload_mode, String download_path, String document_path)
  {
    try
    {
      result_upload = "ERROR_OPTION";
      upload1(upload_mode, download_path, document_path);
    }
    catch(Throwable e)
    {
      e.printStackTrace();
    }
    System.out.println("uploadDocument=" + result_upload);
  }
  
  /**
   * For mode "R" the local file is renamed first. With download_path "/home/u/WE/Atto_111.pdf" and
   * document_path "/srv/Atto.PDF", the new name is "Atto_<now>.pdf" in "/home/u/WE"; the base name
   * comes from document_path.
   */
  private void upload1(String upload_mode, String download_path, String document_path)
  {
    try
    {
      File f = new File(download_path);
      if(upload_mode.equals("R"))
      {
        File file_document_path_nuova_revisione = new File(document_path);
        String file_name = file_document_path_nuova_revisione.getName();
        int x = (file_name.lastIndexOf('.') == -1) ? file_name.length() : file_name.lastIndexOf('.');
        String document_name = file_name.substring(0, x);
        String extension = file_name.substring(x, file_name.length()).toLowerCase();  //anche .P7M
        file_name = document_name + "_" + System.currentTimeMillis() + extension;
        File file_download_path_nuova_revisione = new File(f.getParent(), file_name);
        f.renameTo(file_download_path_nuova_revisione);
        // From here f names the renamed file, so both the byte count and the reported result use
        // the new name.
        f = file_download_path_nuova_revisione;
      }
      URL url = getDocumentBase();
      URL upload_servlet_url = new URL(url.getProtocol() + "://" + url.getHost() + ":" + url.getPort() + "/WE/servlet/UploadServlet");
      HttpURLConnection upload_servlet_connection = (HttpURLConnection)upload_servlet_url.openConnection();
      if(url.getProtocol().equals("https"))
        ((HttpsURLConnection)upload_servlet_connection).setSSLSocketFactory(https_socket_factory);
      upload_servlet_connection.setDoInput(true);
      upload_servlet_connection.setDoOutput(true);
      upload_servlet_connection.setUseCaches(false);
      upload_servlet_connection.setChunkedStreamingMode(0);
      upload_servlet_connection.setRequestMethod("POST");
      upload_servlet_connection.setRequestProperty("Cookie", "JSESSIONID=" + http_session_id);
      // document_path tells UploadServlet where to store the bytes; the body is the raw file
      // content.
      upload_servlet_connection.setRequestProperty("document_path", URLEncoder.encode(document_path, "UTF-8"));
      
      Frame frame = new Frame("Upload del file in corso...");
      Dimension screen_size = Toolkit.getDefaultToolkit().getScreenSize();
      frame.setSize(new Dimension(300, 60));
      int x = (screen_size.width - frame.getWidth()) / 2;
      int y = (screen_size.height - frame.getHeight()) / 2;
      frame.setLocation(new Point(x, y));
      frame.setLayout(null);
      frame.setVisible(true);
      Graphics graphics = frame.getGraphics();
      graphics.setColor(new Color(32, 64, 96, 255));
      graphics.drawRect(20, 30, 260, 20);
      
      long current_value = 0;
      // f.length() is the total for the progress bar. It is only divided by when the file is
      // non-empty.
      long total_value = f.length();
      
      BufferedInputStream bis = new BufferedInputStream(new FileInputStream(f));
      // An empty local file sends nothing and keeps ERROR_OPTION.
      if(bis.available() > 0)
      {
        BufferedOutputStream bos = new BufferedOutputStream(upload_servlet_connection.getOutputStream());
        int next_byte = bis.read();
        while(next_byte != -1)
        {
          bos.write(next_byte);
          if((current_value % 1024) == 0)
            graphics.fillRect(20, 30, (int)(current_value * 260 / total_value), 20);
          next_byte = bis.read();
          current_value++;
        }
        bos.close();
        result_upload = f.getAbsolutePath();
      }
      bis.close();
      
      frame.dispose();
      
      // Opening the response stream completes the HTTP exchange; the response body is not read.
      bis = new BufferedInputStream(upload_servlet_connection.getInputStream());
        
      bis.close();
    }
    catch(Throwable e)
    {
      e.printStackTrace();
    }
  }
  
  /**
   * Only picks a local file and reports its path; nothing is transferred. A chooser error leaves
   * result_upload unset, which prints as "null".
   */
  public void collega()
  {
    try
    {
      JFileChooser fc = new JFileChooser();
      fc.setDialogTitle("Link");
      fc.setFileHidingEnabled(true);
      fc.setFileSelectionMode(JFileChooser.FILES_ONLY);
      int state = fc.showOpenDialog(null);
      if(state == JFileChooser.CANCEL_OPTION)
        result_upload = "CANCEL_OPTION";
      else if(state == JFileChooser.APPROVE_OPTION)
      { 
        File f = fc.getSelectedFile();
        result_upload = f.getAbsolutePath(); 
      }
    }
    catch(Throwable e)
    {
      e.printStackTrace();
    }
    System.out.println("collegaDocument=" + result_upload);
  }
  
  /**
   * Hands the file to the desktop's default opener: "open" on Mac, xdg-open on Linux, and on
   * Windows rundll32 with FileProtocolHandler, which needs a file URI such as "file:/C:/WE/a.pdf".
   * Other systems do nothing, and the started process is not waited for.
   */
  public void open(String download_path)
  {
    try
    {
      String so = System.getProperty("os.name");
      Runtime r = Runtime.getRuntime();
      if(so.startsWith("Mac"))
      {
        String[] exec = {"open", download_path};
        r.exec(exec);
      }
      else if(so.startsWith("Linux"))
      {
        String[] exec = {"xdg-open", download_path};
        r.exec(exec);
      }
      else if(so.startsWith("Windows"))
      {
        download_path = (new File(download_path)).toURI().toString();
        String[] exec = {"rundll32", "url.dll,FileProtocolHandler", download_path};
        r.exec(exec);
      }
    }
    catch(Throwable e)
    {
      e.printStackTrace();
    }
  }
  
  /**
   * Deletes a local file. The outcome is neither checked nor printed.
   */
  public void remove(String download_path)
  {
    try
    {
      File f = new File(download_path);
      f.delete();
    }
    catch(Throwable e)
    {
      e.printStackTrace();
    }
  }
  
  /**
   * A null or empty in opens a chooser. out may also be empty, in which case sign1 derives it.
   */
  public void sign(String in, String out)
  {
    try
    {
      result_pknet = "ERROR_OPTION";
      
      if(in == null || in.length() == 0)
      {
        JFileChooser fc = new JFileChooser();
        fc.setDialogTitle("Sign");
        fc.setFileHidingEnabled(true);
        fc.setFileSelectionMode(JFileChooser.FILES_ONLY);
        int state = fc.showOpenDialog(null);
        if(state == JFileChooser.CANCEL_OPTION)
          result_pknet = "CANCEL_OPTION";
        else if(state == JFileChooser.APPROVE_OPTION)
        { 
          File f = fc.getSelectedFile();
          in = f.getAbsolutePath(); 
        }
      }
      // The literal comparison lets both an approved choice and a given path continue to sign1.
      if(result_pknet.equals("CANCEL_OPTION") == false)
        sign1(in, out);
    }
    catch(Throwable e)
    {
      e.printStackTrace();
    }
    System.out.println("signDocument=" + result_pknet);
  }
  
  /**
   * Picks the first credential whose second key-usage flag is set, otherwise the first in the
   * list; with no credentials, credential stays null. The envelope options are set before
   * startTransaction, and endTransaction follows the single sign2 call.
   */
  private void sign1(String in, String out)
  {
    try
    {
      credential = null;
      envelope = null;
      
      // getList(null) returns every credential PKNet finds. The loop stops at the first match, so
      // list order decides between several candidates.
      Credential[]  credential_list = PKNet.GetCredentials().getList(null);
      for(int i=0; i < credential_list.length; i++)
      {
        boolean[] key_usage = credential_list[i].getKeyUsage();
        if(key_usage[1] == true)
        {
          credential = credential_list[i];
          break;
        }
      }
      if(credential == null && credential_list.length > 0)
        credential = credential_list[0];

      envelope = new Envelope();
      envelope.setOption("EnvelopeFormat", "1");
      envelope.setOption("EnvelopeEncoding", "1");
      envelope.setOption("SignatureVerification", "3");
      envelope.startTransaction();
      
      // Default output name: "a.pdf" becomes "a.pdf.p7m".
      if(out == null || out.length() == 0)
        out = in + ".p7m";
      sign2(in, out);
      
      envelope.endTransaction();
    }
    catch(Throwable e)
    {
      e.printStackTrace();
    }
  }
  
  /**
   * Deletes any stale output first, so the existence and size checks afterwards describe only this
   * run. A zero-length output is removed and the result stays ERROR_OPTION.
   */
  private void sign2(String in, String out)
  {
    try
    {
      File file_in = new File(in);
      File file_out = new File(out);
      if(file_out.exists())
        file_out.delete();
      sign4(file_in, file_out);
      if(file_out.exists())
      {
        if(file_out.length() > 0)
          result_pknet = file_out.getAbsolutePath();
        else
          file_out.delete();
      }
    }
    catch(Throwable e)
    {
      e.printStackTrace();
    }
  }
  
  /**
   * try-with-resources closes both streams, flushing the output before sign2 checks its length.
   * Errors are only printed, so callers can detect failure only from the output file.
   */
  private void sign4(File file_in, File file_out)
  {  
    try
    {
      try(BufferedInputStream bis = new BufferedInputStream(new FileInputStream(file_in));
          BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(file_out)))
      {
        envelope.sign(bis, credential, null, bos);
      }
    }
    catch(Throwable e)
    {
      e.printStackTrace();
    }
  }
  
  /**
   * Downloads all documents into ~/WE/PCT/<id_pratica>, writes DatiAtto.xml there, signs the
   * marked files and reports the resulting paths. Each stage checks that no file went missing; if
   * one did, the method ends with a distinct error code and an emptied directory.
   */
  public void download(int id_pratica, String dati_atto_xml, String[] document_paths)
  {
    try
    {
      result_pct1 = "ERROR_0";
      
      File d = new File(System.getProperty("user.home") + "/WE/PCT/" + id_pratica);
      cleanDirectory(d);
      
      for(int i=0; i < document_paths.length; i++)
      {
        String document_path = document_paths[i];
        boolean da_firmare = false;
        // The "|F|" prefix marks a document to be signed. It is removed for the download, and
        // download1 puts it back on the reported path so sign3 can see it.
        if(document_path.startsWith("|F|"))
        {
          da_firmare = true;
          document_path = document_path.substring(3);
        }
        String file_name = document_path.substring(document_path.lastIndexOf('/') + 1);
        int x = (file_name.lastIndexOf('.') == -1) ? file_name.length() : file_name.lastIndexOf('.');
        String document_name = file_name.substring(0, x);
        String extension = file_name.substring(x, file_name.length()).toLowerCase();  //anche .P7M
        // Unlike the public download, no timestamp is added, because create later looks files up
        // by name in this directory. Only the extension is lowercased: "Ricorso.PDF" becomes
        // "Ricorso.pdf".
        file_name = document_name + extension;
        File f = new File(d, file_name);
        download1(document_path, f.getAbsolutePath(), da_firmare);
      }
      // All-or-nothing check: with three requested documents and only two downloaded, "a|:|b"
      // splits into 2 parts, not 3, and the result becomes ERROR_1.
      if(result_pct1.equals("ERROR_0") || result_pct1.split("\\|:\\|").length != document_paths.length)
        result_pct1 = "ERROR_1";
      else
      {
        File f = new File(d, "DatiAtto.xml");
        writeDatiAttoXML(f.getAbsolutePath(), dati_atto_xml);
      }
      
      // Catches ERROR_1 from here and ERROR_2 or ERROR_3 set further down. The staging directory
      // is emptied but kept.
      if(result_pct1.matches("ERROR_\\d+"))
        cleanDirectory(d);
    }
    catch(Throwable e)
    {
      e.printStackTrace();
    }
    System.out.println("signPCT=" + result_pct1);
  }
  
  /**
   * Same transfer as the two-argument download1, but instead of replacing result_pct1 it appends
   * the file's path, prefixed with "|F|" when da_firmare. After the loop the result lists one
   * entry per downloaded file, in request order.
   */
  private void download1(String document_path, String download_path, boolean da_firmare)
  {
    try
    {
      File f = new File(download_path);
      URL url = getDocumentBase();
      URL download_servlet_url = new URL(url.getProtocol() + "://" + url.getHost() + ":" + url.getPort() + "/WE/servlet/DownloadServlet");
      HttpURLConnection download_servlet_connection = (HttpURLConnection)download_servlet_url.openConnection();
      if(url.getProtocol().equals("https"))
        ((HttpsURLConnection)download_servlet_connection).setSSLSocketFactory(https_socket_factory);
      download_servlet_connection.setDoInput(true);
      download_servlet_connection.setDoOutput(true);
      download_servlet_connection.setUseCaches(false);
      download_servlet_connection.setChunkedStreamingMode(0);
      download_servlet_connection.setRequestMethod("POST");
      download_servlet_connection.setRequestProperty("Cookie", "JSESSIONID=" + http_session_id);
      download_servlet_connection.setRequestProperty("document_path", URLEncoder.encode(document_path, "UTF-8"));
      
      Frame frame = new Frame("Download del file in corso...");
      Dimension screen_size = Toolkit.getDefaultToolkit().getScreenSize();
      frame.setSize(new Dimension(300, 60));
      int x = (screen_size.width - frame.getWidth()) / 2;
      int y = (screen_size.height - frame.getHeight()) / 2;
      frame.setLocation(new Point(x, y));
      frame.setLayout(null);
      frame.setVisible(true);
      Graphics graphics = frame.getGraphics();
      graphics.setColor(new Color(32, 64, 96, 255));
      graphics.drawRect(20, 30, 260, 20);
      
      long current_value = 0;
      long total_value = download_servlet_connection.getContentLength();
      
      BufferedInputStream bis = new BufferedInputStream(download_servlet_connection.getInputStream());
      if(total_value != 0)
      {
        BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(f));
        int next_byte = bis.read();
        while(next_byte != -1)
        {
          bos.write(next_byte);
          if((current_value % 1024) == 0)
            graphics.fillRect(20, 30, (int)(current_value * 260 / total_value), 20);
          next_byte = bis.read();
          current_value++; 
        }
        bos.close();
        
        String absolute_path = f.getAbsolutePath();
        if(da_firmare)
          absolute_path = "|F|" + absolute_path;
        // ERROR_0 means "empty list": the first path replaces it and later ones are appended. For
        // example, "/w/a.pdf" then a marked "/w/b.doc" gives "/w/a.pdf|:||F|/w/b.doc".
        if(result_pct1.equals("ERROR_0"))
          result_pct1 = absolute_path;
        else
          result_pct1 = result_pct1 + "|:|" + absolute_path;
      }
      bis.close();
      
      frame.dispose();
    }
    catch(Throwable e)
    {
      e.printStackTrace();
    }
  }
  
  /**
   * Saves the current list, resets the result to ERROR_0 and lets writeDatiAttoXML1 rebuild it.
   * Success means the result equals "|F|" + dati_atto_path + "|:|" + the saved list, so
   * DatiAtto.xml is always first and always marked for signing. Anything else gives ERROR_2;
   * otherwise sign() runs.
   */
  private void writeDatiAttoXML(String dati_atto_path, String dati_atto_xml)
  {
    try
    {
      String download_paths = result_pct1;
      result_pct1 = "ERROR_0";   
      
      writeDatiAttoXML1(download_paths, dati_atto_path, dati_atto_xml);
      
      if(result_pct1.equals("ERROR_0") || result_pct1.equals("|F|" + dati_atto_path + "|:|" + download_paths) == false)
        result_pct1 = "ERROR_2";
      else
        sign();
    }
    catch(Throwable e)
    {
      e.printStackTrace();
    }
  }
  
  /**
   * Writes the XML text as UTF-8, overwriting any existing file. The new list is published only
   * after the writer has closed without error.
   */
  private void writeDatiAttoXML1(String download_paths, String dati_atto_path, String dati_atto_xml)
  {
    try
    {
      BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(dati_atto_path), "UTF-8"));
      bw.write(dati_atto_xml);
      bw.close();
      
      result_pct1 = "|F|" + dati_atto_path + "|:|" + download_paths;
    }
    catch(Throwable e)
    {
      e.printStackTrace();
    }
  }
  
  /**
   * Splits the list into entries ("|F|/w/DatiAtto.xml|:|/w/a.pdf" gives two), resets the
   * accumulator and lets sign1 append one entry per input. Getting back no entries, or fewer than
   * went in, gives ERROR_3.
   */
  private void sign()
  {
    try
    {
      String[] download_paths = result_pct1.split("\\|:\\|");
      result_pct1 = "ERROR_0";
      sign1(download_paths);
      if(result_pct1.equals("ERROR_0") || result_pct1.split("\\|:\\|").length != download_paths.length)
        result_pct1 = "ERROR_3";
    }
    catch(Throwable e)
    {
      e.printStackTrace();
    }
  }
  
  /**
   * Same credential and envelope setup as the single-file sign1, but the whole batch runs inside
   * one transaction.
   */
  private void sign1(String[] document_paths)
  {
    try
    {
      credential = null;
      envelope = null;
      
      Credential[]  credential_list = PKNet.GetCredentials().getList(null);
      for(int i=0; i < credential_list.length; i++)
      {
        boolean[] key_usage = credential_list[i].getKeyUsage();
        if(key_usage[1] == true)
        {
          credential = credential_list[i];
          break;
        }
      }
      if(credential == null && credential_list.length > 0)
        credential = credential_list[0];

      envelope = new Envelope();
      envelope.setOption("EnvelopeFormat", "1");
      envelope.setOption("EnvelopeEncoding", "1");
      envelope.setOption("SignatureVerification", "3");
      envelope.startTransaction();
      
      for(int i=0; i < document_paths.length; i++)
      {
        String in = document_paths[i];
        // The output name is built before the "|F|" prefix is stripped: "|F|/w/a.pdf" gives
        // "|F|/w/a.pdf.p7m", and sign3 removes the three prefix characters from both names alike.
        String out = document_paths[i] + ".p7m";
        sign3(in, out);
      }
      
      envelope.endTransaction();
    }
    catch(Throwable e)
    {
      e.printStackTrace();
    }
  }
  
  private void sign3(String in, String out)
  {
    try
    {
      // A marked entry is signed into "<path>.p7m", and its unsigned input is deleted afterwards
      // whether or not signing worked. Unmarked entries pass through unchanged, so the output list
      // keeps one entry per input when every signature succeeds.
      if(in.startsWith("|F|"))
      {
        File file_in = new File(in.substring(3));
        File file_out = new File(out.substring(3));
        if(file_out.exists())
          file_out.delete();
        sign4(file_in, file_out);
        if(file_out.exists())
        {
          if(file_out.length() > 0)
          {
            if(result_pct1.equals("ERROR_0"))
              result_pct1 = file_out.getAbsolutePath();
            else
              result_pct1 = result_pct1 + "|:|" + file_out.getAbsolutePath();
          }
          else
            file_out.delete();
        }
        // Deleting the input leaves the staging directory holding the .p7m files that create will
        // package.
        file_in.delete();
      }
      else
      {
        if(result_pct1.equals("ERROR_0"))
          result_pct1 = in;
        else
          result_pct1 = result_pct1 + "|:|" + in;
      }
    }
    catch(Throwable e)
    {
      e.printStackTrace();
    }
  }
  
  /**
   * Packages files already in ~/WE/PCT/<id_pratica> into a MIME message with an XML index, zips it
   * and POSTs it to PCTServlet with the routing values as headers. If the directory is missing,
   * nothing happens and ERROR_0 is printed.
   */
  public void create(int id_pratica, int id_documento, String[] lista_documenti, String ug_code, String pec_risorsa, String action)
  {
    try
    {
      result_pct2 = "ERROR_0";
      
      File d = new File(System.getProperty("user.home") + "/WE/PCT/" + id_pratica);
      if(d.exists())
      {
        MimeMultipart mime_multipart = new MimeMultipart();

        List lista_elementi_mime_multipart = new ArrayList();
        
        String indice_busta_xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><!DOCTYPE IndiceBusta SYSTEM \"IndiceBusta.dtd\"><IndiceBusta>";
        String indice_busta_xml_atto = "";
        String indice_busta_xml_dati_atto = "";
        String indice_busta_xml_allegati = "";
        for(int i=0; i < lista_documenti.length; i++)
        {
          // Each lista_documenti item is "TYPE|:|file name", e.g. "ATTO|:|Ricorso.pdf.p7m"; any
          // parts after the second are ignored.
          String[] parts = lista_documenti[i].split("\\|:\\|");
          String tipo_pct_documento = parts[0];
          String nome_documento = parts[1];
          
          // The same random id serves as the index entry's ID and the MIME part's Content-ID,
          // which is how the index points at each part.
          String part_uuid = "part" + UUID.randomUUID().toString();
          String[] element = new String[]{nome_documento, part_uuid, tipo_pct_documento};
          
          // Part order: ATTO is inserted at the head, DA at index 1 (or 0 if the list is empty),
          // and other types are appended. Trace for items [ALL1, ATTO, DA]: [ALL1], then [ATTO,
          // ALL1], then [ATTO, DA, ALL1].
          if(tipo_pct_documento.equals("ATTO"))
          {
            indice_busta_xml_atto = "<Atto Nome=\"" + nome_documento + "\" ID=\"" + part_uuid + "\"/>";
            lista_elementi_mime_multipart.add(0, element);  //l'atto va sempre in testa alla lista
          }
          else if(tipo_pct_documento.equals("DA"))
          {
            indice_busta_xml_dati_atto = "<Allegato Nome=\"" + nome_documento + "\" ID=\"" + part_uuid + "\" Tipo=\"" + tipo_pct_documento + "\"/>";
            lista_elementi_mime_multipart.add((lista_elementi_mime_multipart.size() == 0) ? 0 : 1, element); //aggiungo DA dopo l'ATTO che ha index 0 e prima degli ALTRI ALLEGATI (se non ce ne sono ha index 0 altrimenti ha index 1)
          }
          else
          {
            // Only other types accumulate. The ATTO and DA index strings are replaced, not
            // appended, so each holds the last such item seen.
            indice_busta_xml_allegati += "<Allegato Nome=\"" + nome_documento + "\" ID=\"" + part_uuid + "\" Tipo=\"" + tipo_pct_documento + "\"/>";
            lista_elementi_mime_multipart.add(element);
          }
        }
        // The index order is fixed as atto, dati atto, then the others, whatever the order of
        // lista_documenti.
        indice_busta_xml += indice_busta_xml_atto;
        indice_busta_xml += indice_busta_xml_dati_atto;
        indice_busta_xml += indice_busta_xml_allegati;
        indice_busta_xml += "</IndiceBusta>\n";
        // The index is the first body part. It carries "IndiceBusta.xml" both as its file name and
        // as its Content-ID.
        DataSource ds_indice_busta = new ByteArrayDataSource(indice_busta_xml.getBytes("UTF-8"), "text/xml");
        MimeBodyPart bp_indice_busta = new MimeBodyPart();
        bp_indice_busta.setDataHandler(new DataHandler(ds_indice_busta));
        bp_indice_busta.setFileName("IndiceBusta.xml");
        bp_indice_busta.setContentID("IndiceBusta.xml");
        mime_multipart.addBodyPart(bp_indice_busta);
        
        for(int i=0; i < lista_elementi_mime_multipart.size(); i++)
        {
          String[] element = (String[])lista_elementi_mime_multipart.get(i);
          String tipo_pct_documento = element[2];
          String nome_documento = element[0];
          String part_uuid = element[1];
          
          File f = new File(d, nome_documento);
          // A listed file missing from the directory is skipped without error, but its entry stays
          // in the index.
          if(f.exists())
          {
            // Every document part is labelled application/x-pkcs7-mime, matching the signed .p7m
            // files that signPCT produces.
            DataSource ds = new ByteArrayDataSource(Files.readAllBytes(f.toPath()), "application/x-pkcs7-mime");
            MimeBodyPart bp = new MimeBodyPart();
            bp.setDataHandler(new DataHandler(ds));
            bp.setFileName(nome_documento);
            bp.setContentID(part_uuid);
            mime_multipart.addBodyPart(bp);
          }
        }
        
        // The session is needed only to build and serialize the message. saveChanges fills in MIME
        // headers such as the boundary before writeTo runs.
        Properties p = System.getProperties();
        MimeMessage mime_message = new MimeMessage(Session.getInstance(p));
        mime_message.setContent(mime_multipart);
        mime_message.saveChanges();
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        mime_message.writeTo(baos);
        baos.close();
        
        // The limit applies to the serialized message before compression: 30 * 1024 * 1024 =
        // 31457280 bytes. Anything larger gives ERROR_1 and nothing is sent.
        if(baos.toByteArray().length > 30 * 1024 * 1024)  //dimensione massima del messaggio: 30 MB
          result_pct2 = "ERROR_1";
        else
        {   
          // Atto.zip holds a single entry, Atto.msg, containing the whole MIME message. It is
          // written in the staging directory next to the documents.
          File atto_zip = new File(d, "Atto.zip");
          ByteArrayInputStream bais = new ByteArrayInputStream(baos.toByteArray());
          ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(atto_zip));
          zos.putNextEntry(new ZipEntry("Atto.msg"));
          int next_byte = bais.read();
          while(next_byte != -1)
          {
            zos.write(next_byte);
            next_byte = bais.read();
          }
          zos.closeEntry();
          zos.close();
          bais.close();
          
          URL url = getDocumentBase();
          URL pct_servlet_url = new URL(url.getProtocol() + "://" + url.getHost() + ":" + url.getPort() + "/WE/servlet/PCTServlet");
          HttpURLConnection pct_servlet_connection = (HttpURLConnection)pct_servlet_url.openConnection();
          if(url.getProtocol().equals("https"))
            ((HttpsURLConnection)pct_servlet_connection).setSSLSocketFactory(https_socket_factory);
          pct_servlet_connection.setDoInput(true);
          pct_servlet_connection.setDoOutput(true);
          pct_servlet_connection.setUseCaches(false);
          pct_servlet_connection.setChunkedStreamingMode(0);
          pct_servlet_connection.setRequestMethod("POST");
          pct_servlet_connection.setRequestProperty("Cookie", "JSESSIONID=" + http_session_id);
          // Header values are URL-encoded as UTF-8; the int ids are turned into strings first with
          // + "".
          pct_servlet_connection.setRequestProperty("id_pratica", URLEncoder.encode(id_pratica + "", "UTF-8"));
          pct_servlet_connection.setRequestProperty("id_documento", URLEncoder.encode(id_documento + "", "UTF-8"));
          pct_servlet_connection.setRequestProperty("ug_code", URLEncoder.encode(ug_code, "UTF-8"));
          pct_servlet_connection.setRequestProperty("pec_risorsa", URLEncoder.encode(pec_risorsa, "UTF-8"));
          pct_servlet_connection.setRequestProperty("action", URLEncoder.encode(action, "UTF-8"));
          
          Frame frame = new Frame("Invio dell'Atto in corso...");
          Dimension screen_size = Toolkit.getDefaultToolkit().getScreenSize();
          frame.setSize(new Dimension(300, 60));
          int x = (screen_size.width - frame.getWidth()) / 2;
          int y = (screen_size.height - frame.getHeight()) / 2;
          frame.setLocation(new Point(x, y));
          frame.setLayout(null);
          frame.setVisible(true);
          Graphics graphics = frame.getGraphics();
          graphics.setColor(new Color(32, 64, 96, 255));
          graphics.drawRect(20, 30, 260, 20);
          
          long current_value = 0;
          long total_value = atto_zip.length();
          
          BufferedInputStream bis = new BufferedInputStream(new FileInputStream(atto_zip));
          // Sends the zip byte by byte through a buffer, updating the bar every 1024 bytes against
          // atto_zip.length().
          if(bis.available() > 0)
          {
            BufferedOutputStream bos = new BufferedOutputStream(pct_servlet_connection.getOutputStream());
            int next_byte_copy = bis.read();
            while(next_byte_copy != -1)
            {
              bos.write(next_byte_copy);
              if((current_value % 1024) == 0)
                graphics.fillRect(20, 30, (int)(current_value * 260 / total_value), 20);
              next_byte_copy = bis.read();
              current_value++; 
            }
            bos.close();
          }
          bis.close();
          
          frame.dispose();
          
          // The server's verdict is the first line of the response body, not the HTTP status.
          // "200" gives OK_0 for SEND or OK_1 for SAVE; with any other action the result stays
          // ERROR_0.
          BufferedReader br = new BufferedReader(new InputStreamReader(pct_servlet_connection.getInputStream()));
          String s = br.readLine();
          if(s != null && s.equals("200"))
          {
            if(action.equals("SEND"))
              result_pct2 = "OK_0";
            else if(action.equals("SAVE"))
              result_pct2 = "OK_1";
          }
          br.close();
        }
      }
    }
    catch(Throwable e)
    {
      e.printStackTrace();
    }
    System.out.println("bustaPCT=" + result_pct2);
  }
  
  /**
   * Sets up the card TLS context, opens a log window and, for each office in ug_list, runs
   * searches on every enabled archive. Each search profiles its distinct fascicoli and forwards
   * every SOAP response to a servlet on the server.
   */
  public void syncPW(int id_risorsa, String cf_risorsa, String pda_url, String[] ug_list, String start_date, String end_date)
  {
    try
    {
      result_pw = "OK";
      
      this.pda_url = pda_url;
      // Must run before any socket is opened, because it creates ssl_socket_factory. On ERROR_1 or
      // CANCEL the whole sync is skipped.
      initSSLSocket(cf_risorsa);
      if(result_pw.equals("OK"))
      {
        JFrame frame = new JFrame("Sincronizzazione archivi PolisWeb in corso...");
        Dimension screen_size = Toolkit.getDefaultToolkit().getScreenSize();
        frame.setSize(new Dimension(400, 400));
        int x = (screen_size.width - frame.getWidth()) / 2;
        int y = (screen_size.height - frame.getHeight()) / 2;
        frame.setLocation(new Point(x, y));
        frame.setLayout(new BorderLayout());
        
        // Shared with the search methods, which append their counts here as well as to stdout.
        text_area_pw = new JTextArea("");
        text_area_pw.setEditable(false);
        JScrollPane scroll_pane = new JScrollPane(text_area_pw);
        scroll_pane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
        scroll_pane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED);
        frame.add("Center", scroll_pane);
        frame.setVisible(true);
        
        String pda = "PdA: " + pda_url + "\n";
        text_area_pw.setText(pda);
        text_area_pw.setCaretPosition(text_area_pw.getDocument().getLength());
        System.out.print(pda);
        
        for(int i=0; i < ug_list.length; i++)
        {
          // Example item "U1 10001": ug_code "U1" and flags "10001", which enable the first
          // archive under JPW_SICID and the SIGP archive. Flag positions 0 to 4 are read, one per
          // archive.
          String[] ug_parts = ug_list[i].split(" ");
          String ug_code = ug_parts[0];
          String active_services = ug_parts[1];
          // The service path is pda_url + "/pda/pycons/" + the value PCT.getUGGL returns for "_" +
          // ug_code. Each call then appends its service name.
          String ws_url = pda_url + "/pda/pycons/" + PCT.getUGGL("_" + ug_code);
          
          // A flag counts only when PCT.getUGActiveServices for the office contains the matching
          // service name; indexOf >= 0 is a substring match.
          if(PCT.getUGActiveServices("_" + ug_code).indexOf("JPW_SICID") >= 0)
          {
            
            if(active_services.charAt(0) == '1')
            {
              String archivio = "CONS-SICC-BE";
              String text = "\n" + PCT.getUGDescription("_" + ug_code) + " " + archivio + "\n";
              text_area_pw.setText(text_area_pw.getText() + text);
              text_area_pw.setCaretPosition(text_area_pw.getDocument().getLength());
              System.out.print(text);

              // Every call gets a fresh socket, because each request is read to end of stream. The
              // order per archive is Agenda, then deadlines with "U", then deadlines with "S".
              openSSLSocket1(new URL(pda_url));
              wsRicercaAgendaSICID(id_risorsa, new URL(ws_url + "/JPW_SICID"), ug_code, archivio, 
                                   start_date, end_date);
              closeSSLSocket1();

              openSSLSocket1(new URL(pda_url));
              wsRicercaScadenzeSICID(id_risorsa, new URL(ws_url + "/JPW_SICID"), ug_code, archivio, 
                                   start_date, end_date, "U");
              closeSSLSocket1();

              openSSLSocket1(new URL(pda_url));
              wsRicercaScadenzeSICID(id_risorsa, new URL(ws_url + "/JPW_SICID"), ug_code, archivio, 
                                   start_date, end_date, "S");
              closeSSLSocket1();
            }

            // The same three calls for the second archive on the same JPW_SICID endpoint. Only
            // archivio differs, and it ends up in the request's namespace.
            if(active_services.charAt(1) == '1')
            {
              String archivio = "CONS-SIL-BE";
              String text = "\n" + PCT.getUGDescription("_" + ug_code) + " " + archivio + "\n";
              text_area_pw.setText(text_area_pw.getText() + text);
              text_area_pw.setCaretPosition(text_area_pw.getDocument().getLength());
              System.out.print(text);

              openSSLSocket1(new URL(pda_url));
              wsRicercaAgendaSICID(id_risorsa, new URL(ws_url + "/JPW_SICID"), ug_code, archivio, 
                                   start_date, end_date);
              closeSSLSocket1();

              openSSLSocket1(new URL(pda_url));
              wsRicercaScadenzeSICID(id_risorsa, new URL(ws_url + "/JPW_SICID"), ug_code, archivio, 
                                   start_date, end_date, "U");
              closeSSLSocket1();

              openSSLSocket1(new URL(pda_url));
              wsRicercaScadenzeSICID(id_risorsa, new URL(ws_url + "/JPW_SICID"), ug_code, archivio, 
                                   start_date, end_date, "S");
              closeSSLSocket1();            
            }
  
            // The same three calls for the third archive, again on the JPW_SICID endpoint.
            if(active_services.charAt(2) == '1')
            {
              String archivio = "CONS-SIVG-BE";
              String text = "\n" + PCT.getUGDescription("_" + ug_code) + " " + archivio + "\n";
              text_area_pw.setText(text_area_pw.getText() + text);
              text_area_pw.setCaretPosition(text_area_pw.getDocument().getLength());
              System.out.print(text);
          
              openSSLSocket1(new URL(pda_url));
              wsRicercaAgendaSICID(id_risorsa, new URL(ws_url + "/JPW_SICID"), ug_code, archivio, 
                                   start_date, end_date);
              closeSSLSocket1();

              openSSLSocket1(new URL(pda_url));
              wsRicercaScadenzeSICID(id_risorsa, new URL(ws_url + "/JPW_SICID"), ug_code, archivio, 
                                   start_date, end_date, "U");
              closeSSLSocket1();

              openSSLSocket1(new URL(pda_url));
              wsRicercaScadenzeSICID(id_risorsa, new URL(ws_url + "/JPW_SICID"), ug_code, archivio, 
                                   start_date, end_date, "S");
              closeSSLSocket1();
            }
          }
          
          if(PCT.getUGActiveServices("_" + ug_code).indexOf("JPW_SIECIC") >= 0)
          {
            // For each registro ("ESM", "ESIM", "FALL"), SIECIC runs the agenda and then both
            // deadline filters: nine requests per office.
            if(active_services.charAt(3) == '1')
            {
              String archivio = "CONS-SIECIC-BE";
              String text = "\n" + PCT.getUGDescription("_" + ug_code) + " " + archivio + "\n";
              text_area_pw.setText(text_area_pw.getText() + text);
              text_area_pw.setCaretPosition(text_area_pw.getDocument().getLength());
              System.out.print(text);
          
              openSSLSocket1(new URL(pda_url));
              wsRicercaAgendaSIECIC(id_risorsa, new URL(ws_url + "/JPW_SIECIC"), ug_code, archivio, 
                                   start_date, end_date, "ESM");
              closeSSLSocket1();

              openSSLSocket1(new URL(pda_url));
              wsRicercaAgendaSIECIC(id_risorsa, new URL(ws_url + "/JPW_SIECIC"), ug_code, archivio, 
                                   start_date, end_date, "ESIM");
              closeSSLSocket1();

              openSSLSocket1(new URL(pda_url));
              wsRicercaAgendaSIECIC(id_risorsa, new URL(ws_url + "/JPW_SIECIC"), ug_code, archivio, 
                                   start_date, end_date, "FALL");
              closeSSLSocket1();

              openSSLSocket1(new URL(pda_url));
              wsRicercaScadenzeSIECIC(id_risorsa, new URL(ws_url + "/JPW_SIECIC"), ug_code, archivio, 
                                   start_date, end_date, "ESM", "U");
              closeSSLSocket1();

              openSSLSocket1(new URL(pda_url));
              wsRicercaScadenzeSIECIC(id_risorsa, new URL(ws_url + "/JPW_SIECIC"), ug_code, archivio, 
                                   start_date, end_date, "ESM", "S");
              closeSSLSocket1();

              openSSLSocket1(new URL(pda_url));
              wsRicercaScadenzeSIECIC(id_risorsa, new URL(ws_url + "/JPW_SIECIC"), ug_code, archivio, 
                                   start_date, end_date, "ESIM", "U");
              closeSSLSocket1();

              openSSLSocket1(new URL(pda_url));
              wsRicercaScadenzeSIECIC(id_risorsa, new URL(ws_url + "/JPW_SIECIC"), ug_code, archivio, 
                                   start_date, end_date, "ESIM", "S");
              closeSSLSocket1();

              openSSLSocket1(new URL(pda_url));
              wsRicercaScadenzeSIECIC(id_risorsa, new URL(ws_url + "/JPW_SIECIC"), ug_code, archivio, 
                                   start_date, end_date, "FALL", "U");
              closeSSLSocket1();

              openSSLSocket1(new URL(pda_url));
              wsRicercaScadenzeSIECIC(id_risorsa, new URL(ws_url + "/JPW_SIECIC"), ug_code, archivio, 
                                   start_date, end_date, "FALL", "S");
              closeSSLSocket1();
            }
          }
          
          if(PCT.getUGActiveServices("_" + ug_code).indexOf("JPW_SIGP") >= 0)
          {
            // SIGP runs the same three-step sequence as SICID, against JPW_SIGP.
            if(active_services.charAt(4) == '1')
            {
              String archivio = "CONS-SIGP-BE";
              String text = "\n" + PCT.getUGDescription("_" + ug_code) + " " + archivio + "\n";
              text_area_pw.setText(text_area_pw.getText() + text);
              text_area_pw.setCaretPosition(text_area_pw.getDocument().getLength());
              System.out.print(text);
          
              openSSLSocket1(new URL(pda_url));
              wsRicercaAgendaSIGP(id_risorsa, new URL(ws_url + "/JPW_SIGP"), ug_code, archivio, 
                                   start_date, end_date);
              closeSSLSocket1();

              openSSLSocket1(new URL(pda_url));
              wsRicercaScadenzeSIGP(id_risorsa, new URL(ws_url + "/JPW_SIGP"), ug_code, archivio, 
                                   start_date, end_date, "U");
              closeSSLSocket1();

              openSSLSocket1(new URL(pda_url));
              wsRicercaScadenzeSIGP(id_risorsa, new URL(ws_url + "/JPW_SIGP"), ug_code, archivio, 
                                   start_date, end_date, "S");
              closeSSLSocket1();
            }
          }
        }
        
        // The log window closes after the last office; the text already printed to stdout remains
        // the caller's record.
        frame.dispose();
      }
    }
    catch(Throwable e)
    {
      // Any failure caught at this level, such as a flags string that is too short, ends the
      // remaining offices and reports ERROR_0.
      result_pw = "ERROR_0";
      e.printStackTrace();
    }
    System.out.println("syncPW=" + result_pw);
  }
  
  /**
   * Asks the service on ssl_socket_1 for the descriptor of service_name and prints the response
   * envelope. The caller must open socket 1 first.
   */
  private void wsGetServiceDescriptor(URL ws_url, String archivio, String service_name)
  {
    try
    {
      BufferedReader br = new BufferedReader(new InputStreamReader(ssl_socket_1.getInputStream(), "UTF-8"));
      BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(ssl_socket_1.getOutputStream(), "UTF-8"));
      
      String data =   
      "<soap-env:Envelope xmlns:xsd='http://www.w3.org/2001/XMLSchema' xmlns:xsi='http://www.w3.org/2001/XMLSchema-instance' xmlns:soap-env='http://schemas.xmlsoap.org/soap/envelope/' soap-env:encodingStyle='http://schemas.xmlsoap.org/soap/encoding/'>"
      + "<soap-env:Header>"
      + "<ns1:InvocationDomain xmlns:ns1='http://www.netserv.it/anag/security' soap-env:mustUnderstand='1' soap-env:actor='http://schemas.xmlsoap.org/soap/actor/next' group='jpwusers' name='JPW' role='JPW'/>"
      + "</soap-env:Header>"
      + "<soap-env:Body>"
      + "<ns2:getServiceDescriptor xmlns:ns2='urn:" + archivio + "'>"
      + "<ns2:name>" + service_name + "</ns2:name>" 
      + "</ns2:getServiceDescriptor>"
      + "</soap-env:Body>"
      + "</soap-env:Envelope>";
      
      // A hand-written HTTP/1.0 POST. Without keep-alive the server closes the connection after
      // responding, and that is what ends the readLine loop below.
      bw.write("POST " + ws_url + " HTTP/1.0\r\n");
      bw.write("Content-Length: " + data.length() + "\r\n");
      bw.write("Content-Type: text/xml; charset=utf-8\r\n");
      bw.write("Host: " + ws_url.getHost() + ":" + ws_url.getPort() + "\r\n");
      bw.write("User-Agent: Mozilla/5.0\r\n");
      bw.write("\r\n");
      bw.write(data);
      bw.flush();

      // Status and header lines are skipped until one starts with "<SOAP-ENV:Envelope" (upper-case
      // prefix). From there on, lines are concatenated without line breaks, so a multi-line
      // envelope becomes one string.
      boolean in_body = false;
      String ws_response = "";
      String s = br.readLine();
      while(s != null)
      {
        if(in_body == false && s.startsWith("<SOAP-ENV:Envelope"))
          in_body = true;
        if(in_body)
          ws_response = ws_response + s;
        s = br.readLine();
      }
      
      // Closing the wrappers also closes the socket, so the caller's close call later finds it
      // already closed.
      bw.close();
      br.close();
      
      System.out.println(ws_response);
    }
    catch(Throwable e)
    {
      e.printStackTrace();
    }
  }
  
  /**
   * Sends an Agenda search for the office and date range, sorted by year then number, and counts
   * the rows and distinct fascicoli in the reply. It then profiles each distinct fascicolo on
   * socket 2 and finally posts the raw envelope to RicercaAgendaSICIDServlet.
   */
  private void wsRicercaAgendaSICID(int id_risorsa, URL ws_url, String ug_code, String archivio, String start_date, String end_date)
  {
    try
    {
      BufferedReader br = new BufferedReader(new InputStreamReader(ssl_socket_1.getInputStream(), "UTF-8"));
      BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(ssl_socket_1.getOutputStream(), "UTF-8"));
      
      // Dates are sent inside CDATA with " 00:00:00.000" appended, so start_date and end_date
      // should carry only the date part.
      String data =   
      "<soap-env:Envelope xmlns:xsd='http://www.w3.org/2001/XMLSchema' xmlns:xsi='http://www.w3.org/2001/XMLSchema-instance' xmlns:soap-env='http://schemas.xmlsoap.org/soap/envelope/' soap-env:encodingStyle='http://schemas.xmlsoap.org/soap/encoding/'>"
      + "<soap-env:Header>"
      + "<ns1:InvocationDomain xmlns:ns1='http://www.netserv.it/anag/security' soap-env:mustUnderstand='1' soap-env:actor='http://schemas.xmlsoap.org/soap/actor/next' group='" + ug_code + "' name='JPW' role='AVV'/>"
      + "</soap-env:Header>"
      + "<soap-env:Body>"
      + "<ns2:execute xmlns:ns2='urn:" + archivio + "'>"
      + "<ns2:name>Agenda</ns2:name>" 
      + "<ns2:valueSet>" 
      + "<ns2:value name='idUfficio' type='string'>" + ug_code + "</ns2:value>"
      + "<ns2:value name='dal' type='date'><![CDATA[" + start_date + " 00:00:00.000]]></ns2:value>"
      + "<ns2:value name='al' type='date'><![CDATA[" + end_date + " 00:00:00.000]]></ns2:value>"
      + "</ns2:valueSet>"
      + "<ns2:orderBy>"
      + "<ns2:entry property='ANNORUOLO' mode='ASC'/>"
      + "<ns2:entry property='NUMERORUOLO' mode='ASC'/>" 
      + "</ns2:orderBy>"
      + "</ns2:execute>"
      + "</soap-env:Body>"
      + "</soap-env:Envelope>";
      
      bw.write("POST " + ws_url + " HTTP/1.0\r\n");
      bw.write("Content-Length: " + data.length() + "\r\n");
      bw.write("Content-Type: text/xml; charset=utf-8\r\n");
      bw.write("Host: " + ws_url.getHost() + ":" + ws_url.getPort() + "\r\n");
      bw.write("User-Agent: Mozilla/5.0\r\n");
      bw.write("\r\n");
      bw.write(data);
      bw.flush();

      boolean in_body = false;
      String ws_response = "";
      String s = br.readLine();
      while(s != null)
      {
        if(in_body == false && s.startsWith("<SOAP-ENV:Envelope"))
          in_body = true;
        if(in_body)
          ws_response = ws_response + s;
        s = br.readLine();
      }
      
      bw.close();
      br.close();
      
      //prendo i fascicoli unici (rg) per successivo ProfiloFascicolo
      LSInput lsi = XMLUtils.domils.createLSInput();
      lsi.setEncoding("UTF-8");
      lsi.setStringData(ws_response);
      // Rows are the children of the first "return" element. The casts to Element below require
      // rows and fields to have no text nodes between them, and a missing "return" element throws,
      // giving ERROR_10.
      Document document = XMLUtils.lsp.parse(lsi);  
      NodeList nl1 = document.getElementsByTagName("return").item(0).getChildNodes();

      String text = "ATTIVIT\u00c0: " + nl1.getLength() + "\n";
      text_area_pw.setText(text_area_pw.getText() + text);
      text_area_pw.setCaretPosition(text_area_pw.getDocument().getLength());
      System.out.print(text);
      
      // A HashSet keeps each fascicolo once even when it has many agenda rows, so ProfiloFascicolo
      // is requested once per fascicolo. Its iteration order is unspecified.
      Set lista_fascicoli = new HashSet();
      for(int row_index=0; row_index < nl1.getLength(); row_index++)
      {
        String rg_fascicolo = null;
        Element row_element = (Element)nl1.item(row_index);
        NodeList nl2 = row_element.getChildNodes();
        for(int field_index=0; field_index < nl2.getLength(); field_index++)
        {
          Element field_element = (Element)nl2.item(field_index);
          // The key grows field by field into "office\tarchivio\tyear\tnumber", e.g.
          // "U1\tCONS-SICC-BE\t<anno>\t45". IDUFFICIO must come before the other fields, because
          // it assigns while they append.
          if(field_element.getAttribute("name").equals("IDUFFICIO"))
            rg_fascicolo = field_element.getTextContent() + "\t" + archivio;
          else if(field_element.getAttribute("name").equals("ANNORUOLO"))
            rg_fascicolo += "\t" + field_element.getTextContent();
          else if(field_element.getAttribute("name").equals("NUMERORUOLO"))
          {
            // parseInt drops leading zeros, so "00045" and "45" give the same key. A non-numeric
            // value throws, and the whole search reports ERROR_10.
            rg_fascicolo += "\t" + Integer.parseInt(field_element.getTextContent());
          }
        }
        lista_fascicoli.add(rg_fascicolo);
      }
      
      text = "FASCICOLI ATTIVIT\u00c0: " + lista_fascicoli.size() + "\n";
      text_area_pw.setText(text_area_pw.getText() + text);
      text_area_pw.setCaretPosition(text_area_pw.getDocument().getLength());
      System.out.print(text);
      
      Iterator fascicoli_iterator = lista_fascicoli.iterator();
      while(fascicoli_iterator.hasNext())
      {
        // Socket 1 is already closed here. Socket 2 carries one profile request and is reopened
        // for the next.
        openSSLSocket2(new URL(pda_url));
        wsProfiloFascicoloSICID(id_risorsa, ws_url, (String)fascicoli_iterator.next());
        closeSSLSocket2();
      }
      
      // After all profiles have been forwarded, the servlet receives the untouched envelope
      // together with id_risorsa and archivio.
      _RicercaAgendaSICIDServlet(id_risorsa, archivio, ws_response);
    }
    catch(Throwable e)
    {
      // ERROR_10 is recorded, but syncPW carries on with the next request.
      result_pw = "ERROR_10";
      e.printStackTrace();
    }
  }
  
  /**
   * Like the SICID agenda, but sends RicercaAgenda with idRuoloJPW AVV and the registro. Each
   * fascicolo key has six tab-separated parts: office, archivio, the two role fields in row order,
   * IDDFA and REGISTRO.
   */
  private void wsRicercaAgendaSIECIC(int id_risorsa, URL ws_url, String ug_code, String archivio, String start_date, String end_date, String registro)
  {
    try
    {
      BufferedReader br = new BufferedReader(new InputStreamReader(ssl_socket_1.getInputStream(), "UTF-8"));
      BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(ssl_socket_1.getOutputStream(), "UTF-8"));
      
      String data =   
      "<soap-env:Envelope xmlns:xsd='http://www.w3.org/2001/XMLSchema' xmlns:xsi='http://www.w3.org/2001/XMLSchema-instance' xmlns:soap-env='http://schemas.xmlsoap.org/soap/envelope/' soap-env:encodingStyle='http://schemas.xmlsoap.org/soap/encoding/'>"
      + "<soap-env:Header>"
      + "<ns1:InvocationDomain xmlns:ns1='http://www.netserv.it/anag/security' soap-env:mustUnderstand='1' soap-env:actor='http://schemas.xmlsoap.org/soap/actor/next' group='" + ug_code + "' name='JPW' role='AVV'/>"
      + "</soap-env:Header>"
      + "<soap-env:Body>"
      + "<ns2:execute xmlns:ns2='urn:" + archivio + "'>"
      + "<ns2:name>RicercaAgenda</ns2:name>" 
      + "<ns2:valueSet>" 
      + "<ns2:value name='idUfficio' type='string'>" + ug_code + "</ns2:value>"
      + "<ns2:value name='idRuoloJPW' type='string'>AVV</ns2:value>"
      + "<ns2:value name='registro' type='string'>" + registro + "</ns2:value>"
      + "<ns2:value name='dal' type='date'><![CDATA[" + start_date + " 00:00:00.000]]></ns2:value>"
      + "<ns2:value name='al' type='date'><![CDATA[" + end_date + " 00:00:00.000]]></ns2:value>"
      + "</ns2:valueSet>"
      + "<ns2:orderBy>"
      + "<ns2:entry property='ANNORUOLO' mode='ASC'/>"
      + "<ns2:entry property='NUMERORUOLO' mode='ASC'/>" 
      + "</ns2:orderBy>"
      + "</ns2:execute>"
      + "</soap-env:Body>"
      + "</soap-env:Envelope>";
      
      bw.write("POST " + ws_url + " HTTP/1.0\r\n");
      bw.write("Content-Length: " + data.length() + "\r\n");
      bw.write("Content-Type: text/xml; charset=utf-8\r\n");
      bw.write("Host: " + ws_url.getHost() + ":" + ws_url.getPort() + "\r\n");
      bw.write("User-Agent: Mozilla/5.0\r\n");
      bw.write("\r\n");
      bw.write(data);
      bw.flush();

      boolean in_body = false;
      String ws_response = "";
      String s = br.readLine();
      while(s != null)
      {
        if(in_body == false && s.startsWith("<SOAP-ENV:Envelope"))
          in_body = true;
        if(in_body)
          ws_response = ws_response + s;
        s = br.readLine();
      }
      
      bw.close();
      br.close();
      
      //prendo i fascicoli unici (rg) per successivo ProfiloFascicolo
      LSInput lsi = XMLUtils.domils.createLSInput();
      lsi.setEncoding("UTF-8");
      lsi.setStringData(ws_response);
      Document document = XMLUtils.lsp.parse(lsi);  
      // The count covers every row. Only the office, role, IDDFA and REGISTRO fields are used
      // below; other fields are ignored.
      NodeList nl1 = document.getElementsByTagName("return").item(0).getChildNodes();

      String text = "ATTIVIT\u00c0 " + registro + ": " + nl1.getLength() + "\n";
      text_area_pw.setText(text_area_pw.getText() + text);
      text_area_pw.setCaretPosition(text_area_pw.getDocument().getLength());
      System.out.print(text);
      
      Set lista_fascicoli = new HashSet();
      for(int row_index=0; row_index < nl1.getLength(); row_index++)
      {
        String rg_fascicolo = null;
        String id_flusso_fascicolo_registro = null;
        Element row_element = (Element)nl1.item(row_index);
        NodeList nl2 = row_element.getChildNodes();
        for(int field_index=0; field_index < nl2.getLength(); field_index++)
        {
          Element field_element = (Element)nl2.item(field_index);
          // Fields are appended in the order they appear in the row, so positions 2 and 3 follow
          // the response. wsProfiloFascicoloSIECIC sends only positions 4 and 5 (IDDFA and
          // REGISTRO).
          if(field_element.getAttribute("name").equals("IDUFFICIO"))
            rg_fascicolo = field_element.getTextContent() + "\t" + archivio;
          else if(field_element.getAttribute("name").equals("NUMERORUOLO"))
            rg_fascicolo += "\t" + Integer.parseInt(field_element.getTextContent());
          else if(field_element.getAttribute("name").equals("ANNORUOLO"))
            rg_fascicolo += "\t" + field_element.getTextContent();
          else if(field_element.getAttribute("name").equals("IDDFA"))
            id_flusso_fascicolo_registro = field_element.getTextContent();
          else if(field_element.getAttribute("name").equals("REGISTRO"))
            id_flusso_fascicolo_registro += "\t" + field_element.getTextContent();
        }
        // Example key: "U1\tCONS-SIECIC-BE\t45\t<anno>\t<iddfa>\tESM". Rows of one fascicolo with
        // the same IDDFA and REGISTRO collapse into one entry.
        lista_fascicoli.add(rg_fascicolo + "\t" + id_flusso_fascicolo_registro);
      }

      text = "FASCICOLI ATTIVIT\u00c0 " + registro + ": " + lista_fascicoli.size() + "\n";
      text_area_pw.setText(text_area_pw.getText() + text);
      text_area_pw.setCaretPosition(text_area_pw.getDocument().getLength());
      System.out.print(text);
      
      Iterator fascicoli_iterator = lista_fascicoli.iterator();
      while(fascicoli_iterator.hasNext())
      { 
        openSSLSocket2(new URL(pda_url));
        wsProfiloFascicoloSIECIC(id_risorsa, ws_url, (String)fascicoli_iterator.next());
        closeSSLSocket2();
      }
      
      _RicercaAgendaSIECICServlet(id_risorsa, archivio, ws_response);
    }
    catch(Throwable e)
    {
      result_pw = "ERROR_10";
      e.printStackTrace();
    }
  }
  
  /**
   * Same Agenda request and flow as the SICID version, ending in RicercaAgendaSIGPServlet. Keys
   * hold office, archivio and the two role fields in row order.
   */
  private void wsRicercaAgendaSIGP(int id_risorsa, URL ws_url, String ug_code, String archivio, String start_date, String end_date)
  {
    try
    {
      BufferedReader br = new BufferedReader(new InputStreamReader(ssl_socket_1.getInputStream(), "UTF-8"));
      BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(ssl_socket_1.getOutputStream(), "UTF-8"));
      
      String data =   
      "<soap-env:Envelope xmlns:xsd='http://www.w3.org/2001/XMLSchema' xmlns:xsi='http://www.w3.org/2001/XMLSchema-instance' xmlns:soap-env='http://schemas.xmlsoap.org/soap/envelope/' soap-env:encodingStyle='http://schemas.xmlsoap.org/soap/encoding/'>"
      + "<soap-env:Header>"
      + "<ns1:InvocationDomain xmlns:ns1='http://www.netserv.it/anag/security' soap-env:mustUnderstand='1' soap-env:actor='http://schemas.xmlsoap.org/soap/actor/next' group='" + ug_code + "' name='JPW' role='AVV'/>"
      + "</soap-env:Header>"
      + "<soap-env:Body>"
      + "<ns2:execute xmlns:ns2='urn:" + archivio + "'>"
      + "<ns2:name>Agenda</ns2:name>" 
      + "<ns2:valueSet>" 
      + "<ns2:value name='idUfficio' type='string'>" + ug_code + "</ns2:value>"
      + "<ns2:value name='dal' type='date'><![CDATA[" + start_date + " 00:00:00.000]]></ns2:value>"
      + "<ns2:value name='al' type='date'><![CDATA[" + end_date + " 00:00:00.000]]></ns2:value>"
      + "</ns2:valueSet>"
      + "<ns2:orderBy>"
      + "<ns2:entry property='ANNORUOLO' mode='ASC'/>"
      + "<ns2:entry property='NUMERORUOLO' mode='ASC'/>" 
      + "</ns2:orderBy>"
      + "</ns2:execute>"
      + "</soap-env:Body>"
      + "</soap-env:Envelope>";
      
      bw.write("POST " + ws_url + " HTTP/1.0\r\n");
      bw.write("Content-Length: " + data.length() + "\r\n");
      bw.write("Content-Type: text/xml; charset=utf-8\r\n");
      bw.write("Host: " + ws_url.getHost() + ":" + ws_url.getPort() + "\r\n");
      bw.write("User-Agent: Mozilla/5.0\r\n");
      bw.write("\r\n");
      bw.write(data);
      bw.flush();

      boolean in_body = false;
      String ws_response = "";
      String s = br.readLine();
      while(s != null)
      {
        if(in_body == false && s.startsWith("<SOAP-ENV:Envelope"))
          in_body = true;
        if(in_body)
          ws_response = ws_response + s;
        s = br.readLine();
      }
      
      bw.close();
      br.close();
      
      //prendo i fascicoli unici (rg) per successivo ProfiloFascicolo
      LSInput lsi = XMLUtils.domils.createLSInput();
      lsi.setEncoding("UTF-8");
      lsi.setStringData(ws_response);
      Document document = XMLUtils.lsp.parse(lsi);  
      NodeList nl1 = document.getElementsByTagName("return").item(0).getChildNodes();

      String text = "ATTIVIT\u00c0: " + nl1.getLength() + "\n";
      text_area_pw.setText(text_area_pw.getText() + text);
      text_area_pw.setCaretPosition(text_area_pw.getDocument().getLength());
      System.out.print(text);
      
      Set lista_fascicoli = new HashSet();
      for(int row_index=0; row_index < nl1.getLength(); row_index++)
      {
        String rg_fascicolo = null;
        Element row_element = (Element)nl1.item(row_index);
        NodeList nl2 = row_element.getChildNodes();
        for(int field_index=0; field_index < nl2.getLength(); field_index++)
        {
          Element field_element = (Element)nl2.item(field_index);
          if(field_element.getAttribute("name").equals("IDUFFICIO"))
            rg_fascicolo = field_element.getTextContent() + "\t" + archivio;
          else if(field_element.getAttribute("name").equals("NUMERORUOLO"))
          {
            rg_fascicolo += "\t" + Integer.parseInt(field_element.getTextContent());
          }
          else if(field_element.getAttribute("name").equals("ANNORUOLO"))
            rg_fascicolo += "\t" + field_element.getTextContent();
        }
        lista_fascicoli.add(rg_fascicolo);
      }
      
      text = "FASCICOLI ATTIVIT\u00c0: " + lista_fascicoli.size() + "\n";
      text_area_pw.setText(text_area_pw.getText() + text);
      text_area_pw.setCaretPosition(text_area_pw.getDocument().getLength());
      System.out.print(text);
      
      Iterator fascicoli_iterator = lista_fascicoli.iterator();
      while(fascicoli_iterator.hasNext())
      {
        openSSLSocket2(new URL(pda_url));
        wsProfiloFascicoloSIGP(id_risorsa, ws_url, (String)fascicoli_iterator.next());
        closeSSLSocket2();
      }
      
      _RicercaAgendaSIGPServlet(id_risorsa, archivio, ws_response);
    }
    catch(Throwable e)
    {
      result_pw = "ERROR_10";
      e.printStackTrace();
    }
  }
  
  /**
   * Sends RicercaScadenze with filtroScadenza; "U" is logged as UDIENZE and any other value as
   * SCADENZE. Key building and the follow-up profiles match the SICID agenda.
   */
  private void wsRicercaScadenzeSICID(int id_risorsa, URL ws_url, String ug_code, String archivio, String start_date, String end_date, String filtro_scadenza)
  {
    try
    {
      BufferedReader br = new BufferedReader(new InputStreamReader(ssl_socket_1.getInputStream(), "UTF-8"));
      BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(ssl_socket_1.getOutputStream(), "UTF-8"));
      
      String data =   
      "<soap-env:Envelope xmlns:xsd='http://www.w3.org/2001/XMLSchema' xmlns:xsi='http://www.w3.org/2001/XMLSchema-instance' xmlns:soap-env='http://schemas.xmlsoap.org/soap/envelope/' soap-env:encodingStyle='http://schemas.xmlsoap.org/soap/encoding/'>"
      + "<soap-env:Header>"
      + "<ns1:InvocationDomain xmlns:ns1='http://www.netserv.it/anag/security' soap-env:mustUnderstand='1' soap-env:actor='http://schemas.xmlsoap.org/soap/actor/next' group='" + ug_code + "' name='JPW' role='AVV'/>"
      + "</soap-env:Header>"
      + "<soap-env:Body>"
      + "<ns2:execute xmlns:ns2='urn:" + archivio + "'>"
      + "<ns2:name>RicercaScadenze</ns2:name>" 
      + "<ns2:valueSet>" 
      + "<ns2:value name='idUfficio' type='string'>" + ug_code + "</ns2:value>"
      + "<ns2:value name='dal' type='date'><![CDATA[" + start_date + " 00:00:00.000]]></ns2:value>"
      + "<ns2:value name='al' type='date'><![CDATA[" + end_date + " 00:00:00.000]]></ns2:value>"
      + "<ns2:value name='filtroScadenza' type='string'>" + filtro_scadenza + "</ns2:value>"
      + "</ns2:valueSet>"
      + "<ns2:orderBy>"
      + "<ns2:entry property='ANNORUOLO' mode='ASC'/>"
      + "<ns2:entry property='NUMERORUOLO' mode='ASC'/>" 
      + "</ns2:orderBy>"
      + "</ns2:execute>"
      + "</soap-env:Body>"
      + "</soap-env:Envelope>";
      
      bw.write("POST " + ws_url + " HTTP/1.0\r\n");
      bw.write("Content-Length: " + data.length() + "\r\n");
      bw.write("Content-Type: text/xml; charset=utf-8\r\n");
      bw.write("Host: " + ws_url.getHost() + ":" + ws_url.getPort() + "\r\n");
      bw.write("User-Agent: Mozilla/5.0\r\n");
      bw.write("\r\n");
      bw.write(data);
      bw.flush();

      boolean in_body = false;
      String ws_response = "";
      String s = br.readLine();
      while(s != null)
      {
        if(in_body == false && s.startsWith("<SOAP-ENV:Envelope"))
          in_body = true;
        if(in_body)
          ws_response = ws_response + s;
        s = br.readLine();
      }
      
      bw.close();
      br.close();
      
      //prendo i fascicoli unici (rg) per successivo ProfiloFascicolo
      LSInput lsi = XMLUtils.domils.createLSInput();
      lsi.setEncoding("UTF-8");
      lsi.setStringData(ws_response);
      Document document = XMLUtils.lsp.parse(lsi);  
      NodeList nl1 = document.getElementsByTagName("return").item(0).getChildNodes();

      // Log example: filter "U" with 12 rows prints "UDIENZE: 12".
      String text = ((filtro_scadenza.equals("U")) ? "UDIENZE: " : "SCADENZE: ") + nl1.getLength() + "\n";
      text_area_pw.setText(text_area_pw.getText() + text);
      text_area_pw.setCaretPosition(text_area_pw.getDocument().getLength());
      System.out.print(text);
      
      Set lista_fascicoli = new HashSet();
      for(int row_index=0; row_index < nl1.getLength(); row_index++)
      {
        String rg_fascicolo = null;
        Element row_element = (Element)nl1.item(row_index);
        NodeList nl2 = row_element.getChildNodes();
        for(int field_index=0; field_index < nl2.getLength(); field_index++)
        {
          Element field_element = (Element)nl2.item(field_index);
          if(field_element.getAttribute("name").equals("IDUFFICIO"))
            rg_fascicolo = field_element.getTextContent() + "\t" + archivio;
          else if(field_element.getAttribute("name").equals("ANNORUOLO"))
            rg_fascicolo += "\t" + field_element.getTextContent();
          else if(field_element.getAttribute("name").equals("NUMERORUOLO"))
          {
            rg_fascicolo += "\t" + Integer.parseInt(field_element.getTextContent());
          }
        }
        lista_fascicoli.add(rg_fascicolo);
      }
      
      text = "FASCICOLI " + ((filtro_scadenza.equals("U")) ? "UDIENZE: " : "SCADENZE: ") + lista_fascicoli.size() + "\n";
      text_area_pw.setText(text_area_pw.getText() + text);
      text_area_pw.setCaretPosition(text_area_pw.getDocument().getLength());
      System.out.print(text);
      
      Iterator fascicoli_iterator = lista_fascicoli.iterator();
      while(fascicoli_iterator.hasNext())
      {
        openSSLSocket2(new URL(pda_url));
        wsProfiloFascicoloSICID(id_risorsa, ws_url, (String)fascicoli_iterator.next());
        closeSSLSocket2();
      }
      
      // Posted to the deadlines servlet, not the agenda one, so the server receives the two kinds
      // of data separately.
      _RicercaScadenzeSICIDServlet(id_risorsa, archivio, ws_response);
    }
    catch(Throwable e)
    {
      result_pw = "ERROR_10";
      e.printStackTrace();
    }
  }
  
  /**
   * Combines the registro of the SIECIC agenda with the filtroScadenza of the deadline searches.
   * Keys use the same six-part layout as wsRicercaAgendaSIECIC.
   */
  private void wsRicercaScadenzeSIECIC(int id_risorsa, URL ws_url, String ug_code, String archivio, String start_date, String end_date, String registro, String filtro_scadenza)
  {
    try
    {
      BufferedReader br = new BufferedReader(new InputStreamReader(ssl_socket_1.getInputStream(), "UTF-8"));
      BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(ssl_socket_1.getOutputStream(), "UTF-8"));
      
      String data =   
      "<soap-env:Envelope xmlns:xsd='http://www.w3.org/2001/XMLSchema' xmlns:xsi='http://www.w3.org/2001/XMLSchema-instance' xmlns:soap-env='http://schemas.xmlsoap.org/soap/envelope/' soap-env:encodingStyle='http://schemas.xmlsoap.org/soap/encoding/'>"
      + "<soap-env:Header>"
      + "<ns1:InvocationDomain xmlns:ns1='http://www.netserv.it/anag/security' soap-env:mustUnderstand='1' soap-env:actor='http://schemas.xmlsoap.org/soap/actor/next' group='" + ug_code + "' name='JPW' role='AVV'/>"
      + "</soap-env:Header>"
      + "<soap-env:Body>"
      + "<ns2:execute xmlns:ns2='urn:" + archivio + "'>"
      + "<ns2:name>RicercaScadenze</ns2:name>" 
      + "<ns2:valueSet>" 
      + "<ns2:value name='idUfficio' type='string'>" + ug_code + "</ns2:value>"
      + "<ns2:value name='idRuoloJPW' type='string'>AVV</ns2:value>"
      + "<ns2:value name='registro' type='string'>" + registro + "</ns2:value>"
      + "<ns2:value name='dal' type='date'><![CDATA[" + start_date + " 00:00:00.000]]></ns2:value>"
      + "<ns2:value name='al' type='date'><![CDATA[" + end_date + " 00:00:00.000]]></ns2:value>"
      + "<ns2:value name='filtroScadenza' type='string'>" + filtro_scadenza + "</ns2:value>"
      + "</ns2:valueSet>"
      + "<ns2:orderBy>"
      + "<ns2:entry property='ANNORUOLO' mode='ASC'/>"
      + "<ns2:entry property='NUMERORUOLO' mode='ASC'/>" 
      + "</ns2:orderBy>"
      + "</ns2:execute>"
      + "</soap-env:Body>"
      + "</soap-env:Envelope>";
      
      bw.write("POST " + ws_url + " HTTP/1.0\r\n");
      bw.write("Content-Length: " + data.length() + "\r\n");
      bw.write("Content-Type: text/xml; charset=utf-8\r\n");
      bw.write("Host: " + ws_url.getHost() + ":" + ws_url.getPort() + "\r\n");
      bw.write("User-Agent: Mozilla/5.0\r\n");
      bw.write("\r\n");
      bw.write(data);
      bw.flush();

      boolean in_body = false;
      String ws_response = "";
      String s = br.readLine();
      while(s != null)
      {
        if(in_body == false && s.startsWith("<SOAP-ENV:Envelope"))
          in_body = true;
        if(in_body)
          ws_response = ws_response + s;
        s = br.readLine();
      }
      
      bw.close();
      br.close();
      
      //prendo i fascicoli unici (rg) per successivo ProfiloFascicolo
      LSInput lsi = XMLUtils.domils.createLSInput();
      lsi.setEncoding("UTF-8");
      lsi.setStringData(ws_response);
      Document document = XMLUtils.lsp.parse(lsi);  
      NodeList nl1 = document.getElementsByTagName("return").item(0).getChildNodes();

      // Log example: filter "S", registro "FALL" and 7 rows print "SCADENZE FALL: 7".
      String text = ((filtro_scadenza.equals("U")) ? "UDIENZE " : "SCADENZE ") + registro + ": " + nl1.getLength() + "\n";
      text_area_pw.setText(text_area_pw.getText() + text);
      text_area_pw.setCaretPosition(text_area_pw.getDocument().getLength());
      System.out.print(text);
      
      Set lista_fascicoli = new HashSet();
      for(int row_index=0; row_index < nl1.getLength(); row_index++)
      {
        String rg_fascicolo = null;
        String id_flusso_fascicolo_registro = null;
        Element row_element = (Element)nl1.item(row_index);
        NodeList nl2 = row_element.getChildNodes();
        for(int field_index=0; field_index < nl2.getLength(); field_index++)
        {
          Element field_element = (Element)nl2.item(field_index);
          if(field_element.getAttribute("name").equals("IDUFFICIO"))
            rg_fascicolo = field_element.getTextContent() + "\t" + archivio;
          else if(field_element.getAttribute("name").equals("NUMERORUOLO"))
            rg_fascicolo += "\t" + Integer.parseInt(field_element.getTextContent());
          else if(field_element.getAttribute("name").equals("ANNORUOLO"))
            rg_fascicolo += "\t" + field_element.getTextContent();
          else if(field_element.getAttribute("name").equals("IDDFA"))
            id_flusso_fascicolo_registro = field_element.getTextContent();
          else if(field_element.getAttribute("name").equals("REGISTRO"))
            id_flusso_fascicolo_registro += "\t" + field_element.getTextContent();
        }
        lista_fascicoli.add(rg_fascicolo + "\t" + id_flusso_fascicolo_registro);
      }

      text = "FASCICOLI " + ((filtro_scadenza.equals("U")) ? "UDIENZE " : "SCADENZE ") + registro + ": " + lista_fascicoli.size() + "\n";
      text_area_pw.setText(text_area_pw.getText() + text);
      text_area_pw.setCaretPosition(text_area_pw.getDocument().getLength());
      System.out.print(text);
      
      Iterator fascicoli_iterator = lista_fascicoli.iterator();
      while(fascicoli_iterator.hasNext())
      { 
        openSSLSocket2(new URL(pda_url));
        wsProfiloFascicoloSIECIC(id_risorsa, ws_url, (String)fascicoli_iterator.next());
        closeSSLSocket2();
      }
      
      _RicercaScadenzeSIECICServlet(id_risorsa, archivio, ws_response);
    }
    catch(Throwable e)
    {
      result_pw = "ERROR_10";
      e.printStackTrace();
    }
  }
  
  /**
   * Same as the SICID deadline search, except that the year and number in the key are swapped once
   * the number has been read.
   */
  private void wsRicercaScadenzeSIGP(int id_risorsa, URL ws_url, String ug_code, String archivio, String start_date, String end_date, String filtro_scadenza)
  {
    try
    {
      BufferedReader br = new BufferedReader(new InputStreamReader(ssl_socket_1.getInputStream(), "UTF-8"));
      BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(ssl_socket_1.getOutputStream(), "UTF-8"));
      
      String data =   
      "<soap-env:Envelope xmlns:xsd='http://www.w3.org/2001/XMLSchema' xmlns:xsi='http://www.w3.org/2001/XMLSchema-instance' xmlns:soap-env='http://schemas.xmlsoap.org/soap/envelope/' soap-env:encodingStyle='http://schemas.xmlsoap.org/soap/encoding/'>"
      + "<soap-env:Header>"
      + "<ns1:InvocationDomain xmlns:ns1='http://www.netserv.it/anag/security' soap-env:mustUnderstand='1' soap-env:actor='http://schemas.xmlsoap.org/soap/actor/next' group='" + ug_code + "' name='JPW' role='AVV'/>"
      + "</soap-env:Header>"
      + "<soap-env:Body>"
      + "<ns2:execute xmlns:ns2='urn:" + archivio + "'>"
      + "<ns2:name>RicercaScadenze</ns2:name>" 
      + "<ns2:valueSet>" 
      + "<ns2:value name='idUfficio' type='string'>" + ug_code + "</ns2:value>"
      + "<ns2:value name='dal' type='date'><![CDATA[" + start_date + " 00:00:00.000]]></ns2:value>"
      + "<ns2:value name='al' type='date'><![CDATA[" + end_date + " 00:00:00.000]]></ns2:value>"
      + "<ns2:value name='filtroScadenza' type='string'>" + filtro_scadenza + "</ns2:value>"
      + "</ns2:valueSet>"
      + "<ns2:orderBy>"
      + "<ns2:entry property='ANNORUOLO' mode='ASC'/>"
      + "<ns2:entry property='NUMERORUOLO' mode='ASC'/>" 
      + "</ns2:orderBy>"
      + "</ns2:execute>"
      + "</soap-env:Body>"
      + "</soap-env:Envelope>";
      
      bw.write("POST " + ws_url + " HTTP/1.0\r\n");
      bw.write("Content-Length: " + data.length() + "\r\n");
      bw.write("Content-Type: text/xml; charset=utf-8\r\n");
      bw.write("Host: " + ws_url.getHost() + ":" + ws_url.getPort() + "\r\n");
      bw.write("User-Agent: Mozilla/5.0\r\n");
      bw.write("\r\n");
      bw.write(data);
      bw.flush();

      boolean in_body = false;
      String ws_response = "";
      String s = br.readLine();
      while(s != null)
      {
        if(in_body == false && s.startsWith("<SOAP-ENV:Envelope"))
          in_body = true;
        if(in_body)
          ws_response = ws_response + s;
        s = br.readLine();
      }
      
      bw.close();
      br.close();
      
      //prendo i fascicoli unici (rg) per successivo ProfiloFascicolo
      LSInput lsi = XMLUtils.domils.createLSInput();
      lsi.setEncoding("UTF-8");
      lsi.setStringData(ws_response);
      Document document = XMLUtils.lsp.parse(lsi);  
      NodeList nl1 = document.getElementsByTagName("return").item(0).getChildNodes();

      String text = ((filtro_scadenza.equals("U")) ? "UDIENZE: " : "SCADENZE: ") + nl1.getLength() + "\n";
      text_area_pw.setText(text_area_pw.getText() + text);
      text_area_pw.setCaretPosition(text_area_pw.getDocument().getLength());
      System.out.print(text);
      
      Set lista_fascicoli = new HashSet();
      for(int row_index=0; row_index < nl1.getLength(); row_index++)
      {
        String rg_fascicolo = null;
        Element row_element = (Element)nl1.item(row_index);
        NodeList nl2 = row_element.getChildNodes();
        for(int field_index=0; field_index < nl2.getLength(); field_index++)
        {
          Element field_element = (Element)nl2.item(field_index);
          if(field_element.getAttribute("name").equals("IDUFFICIO"))
            rg_fascicolo = field_element.getTextContent() + "\t" + archivio;
          else if(field_element.getAttribute("name").equals("ANNORUOLO"))
            rg_fascicolo += "\t" + field_element.getTextContent();
          else if(field_element.getAttribute("name").equals("NUMERORUOLO"))
          {
            rg_fascicolo += "\t" + Integer.parseInt(field_element.getTextContent());
            // With ANNORUOLO read first, the key "U1\tCONS-SIGP-BE\t<anno>\t45" becomes
            // "U1\tCONS-SIGP-BE\t45\t<anno>", the order wsProfiloFascicoloSIGP reads. This needs
            // IDUFFICIO and ANNORUOLO to come before NUMERORUOLO; otherwise x[3] is out of range.
            String[] x = rg_fascicolo.split("\t");
            rg_fascicolo = x[0] + "\t" + x[1] + "\t" + x[3] + "\t" + x[2];   //scambio anno e numero ruolo per il successivo ProfiloFascicolo
          }
        }
        lista_fascicoli.add(rg_fascicolo);
      }
      
      text = "FASCICOLI " + ((filtro_scadenza.equals("U")) ? "UDIENZE: " : "SCADENZE: ") + lista_fascicoli.size() + "\n";
      text_area_pw.setText(text_area_pw.getText() + text);
      text_area_pw.setCaretPosition(text_area_pw.getDocument().getLength());
      System.out.print(text);
      
      Iterator fascicoli_iterator = lista_fascicoli.iterator();
      while(fascicoli_iterator.hasNext())
      {
        openSSLSocket2(new URL(pda_url));
        wsProfiloFascicoloSIGP(id_risorsa, ws_url, (String)fascicoli_iterator.next());
        closeSSLSocket2();
      }
      
      _RicercaScadenzeSIGPServlet(id_risorsa, archivio, ws_response);
    }
    catch(Throwable e)
    {
      result_pw = "ERROR_10";
      e.printStackTrace();
    }
  }
  
  /**
   * Unpacks a four-part key as office, archivio, year and number, then sends ProfiloFascicolo on
   * socket 2 with an empty subpro and both flags false. The reply envelope is posted to
   * ProfiloFascicoloSICIDServlet.
   */
  private void wsProfiloFascicoloSICID(int id_risorsa, URL ws_url, String rg_fascicolo)
  {
    try
    {
      String[] x = rg_fascicolo.split("\t");
      String ug_code = x[0];
      String archivio = x[1];
      String anno_ruolo = x[2];
      String numero_ruolo = x[3];
    
      BufferedReader br = new BufferedReader(new InputStreamReader(ssl_socket_2.getInputStream(), "UTF-8"));
      BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(ssl_socket_2.getOutputStream(), "UTF-8"));
      
      String data =   
      "<soap-env:Envelope xmlns:xsd='http://www.w3.org/2001/XMLSchema' xmlns:xsi='http://www.w3.org/2001/XMLSchema-instance' xmlns:soap-env='http://schemas.xmlsoap.org/soap/envelope/' soap-env:encodingStyle='http://schemas.xmlsoap.org/soap/encoding/'>"
      + "<soap-env:Header>"
      + "<ns1:InvocationDomain xmlns:ns1='http://www.netserv.it/anag/security' soap-env:mustUnderstand='1' soap-env:actor='http://schemas.xmlsoap.org/soap/actor/next' group='" + ug_code + "' name='JPW' role='AVV'/>"
      + "</soap-env:Header>"
      + "<soap-env:Body>"
      + "<ns2:execute xmlns:ns2='urn:" + archivio + "'>"
      + "<ns2:name>ProfiloFascicolo</ns2:name>" 
      + "<ns2:valueSet>" 
      + "<ns2:value name='idUfficio' type='string'>" + ug_code + "</ns2:value>"
      + "<ns2:value name='numero' type='integer'>" + numero_ruolo + "</ns2:value>"
      + "<ns2:value name='anno' type='string'>" + anno_ruolo + "</ns2:value>"
      + "<ns2:value name='subpro' type='integer'></ns2:value>"
      + "<ns2:value name='fascPrecedente' type='boolean'>false</ns2:value>"
      + "<ns2:value name='scadTermini' type='boolean'>false</ns2:value>"
      + "</ns2:valueSet>"
      + "<ns2:orderBy></ns2:orderBy>" 
      + "</ns2:execute>"
      + "</soap-env:Body>"
      + "</soap-env:Envelope>";
      
      bw.write("POST " + ws_url + " HTTP/1.0\r\n");
      bw.write("Content-Length: " + data.length() + "\r\n");
      bw.write("Content-Type: text/xml; charset=utf-8\r\n");
      bw.write("Host: " + ws_url.getHost() + ":" + ws_url.getPort() + "\r\n");
      bw.write("User-Agent: Mozilla/5.0\r\n");
      bw.write("\r\n");
      bw.write(data);
      bw.flush();

      boolean in_body = false;
      String ws_response = "";
      String s = br.readLine();
      while(s != null)
      {
        if(in_body == false && s.startsWith("<SOAP-ENV:Envelope"))
          in_body = true;
        if(in_body)
          ws_response = ws_response + s;
        s = br.readLine();
      }
      
      bw.close();
      br.close();
      
      // The archivio taken from the key, not a parameter, is what the servlet receives, so
      // profiles of different archives stay apart.
      _ProfiloFascicoloSICIDServlet(id_risorsa, archivio, ws_response);
    }
    catch(Throwable e)
    {
      result_pw = "ERROR_10";
      e.printStackTrace();
    }
  } 
  
  /**
   * Requests the profile by idDfa and registro from the six-part key, then asks for the parties on
   * socket 3 and forwards both envelopes in one body.
   */
  private void wsProfiloFascicoloSIECIC(int id_risorsa, URL ws_url, String rg_fascicolo_id_flusso_fascicolo_registro)
  {
    try
    {
      String[] x = rg_fascicolo_id_flusso_fascicolo_registro.split("\t");
      String ug_code = x[0];
      String archivio = x[1];
      String numero_ruolo = x[2];
      String anno_ruolo = x[3];
      String id_flusso_fascicolo = x[4];
      String registro = x[5];
    
      BufferedReader br = new BufferedReader(new InputStreamReader(ssl_socket_2.getInputStream(), "UTF-8"));
      BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(ssl_socket_2.getOutputStream(), "UTF-8"));
      
      String data =   
      "<soap-env:Envelope xmlns:xsd='http://www.w3.org/2001/XMLSchema' xmlns:xsi='http://www.w3.org/2001/XMLSchema-instance' xmlns:soap-env='http://schemas.xmlsoap.org/soap/envelope/' soap-env:encodingStyle='http://schemas.xmlsoap.org/soap/encoding/'>"
      + "<soap-env:Header>"
      + "<ns1:InvocationDomain xmlns:ns1='http://www.netserv.it/anag/security' soap-env:mustUnderstand='1' soap-env:actor='http://schemas.xmlsoap.org/soap/actor/next' group='" + ug_code + "' name='JPW' role='AVV'/>"
      + "</soap-env:Header>"
      + "<soap-env:Body>"
      + "<ns2:execute xmlns:ns2='urn:" + archivio + "'>"
      + "<ns2:name>ProfiloFascicolo</ns2:name>" 
      + "<ns2:valueSet>" 
      + "<ns2:value name='idUfficio' type='string'>" + ug_code + "</ns2:value>"
      + "<ns2:value name='idRuoloJPW' type='string'>AVV</ns2:value>"
      + "<ns2:value name='idDfa' type='string'>" + id_flusso_fascicolo + "</ns2:value>"
      + "<ns2:value name='registro' type='string'>" + registro + "</ns2:value>"
      + "<ns2:value name='scadTermini' type='boolean'>false</ns2:value>"
      + "</ns2:valueSet>"
      + "<ns2:orderBy></ns2:orderBy>" 
      + "</ns2:execute>"
      + "</soap-env:Body>"
      + "</soap-env:Envelope>";
      
      bw.write("POST " + ws_url + " HTTP/1.0\r\n");
      bw.write("Content-Length: " + data.length() + "\r\n");
      bw.write("Content-Type: text/xml; charset=utf-8\r\n");
      bw.write("Host: " + ws_url.getHost() + ":" + ws_url.getPort() + "\r\n");
      bw.write("User-Agent: Mozilla/5.0\r\n");
      bw.write("\r\n");
      bw.write(data);
      bw.flush();

      boolean in_body = false;
      String ws_response = "";
      String s = br.readLine();
      while(s != null)
      {
        if(in_body == false && s.startsWith("<SOAP-ENV:Envelope"))
          in_body = true;
        if(in_body)
          ws_response = ws_response + s;
        s = br.readLine();
      }
      
      bw.close();
      br.close();
      
      // The builder starts with the profile envelope. wsElencoPartiSIECIC appends "\n" and its own
      // envelope, so the servlet receives two envelopes separated by a line break, or only the
      // first if the parties call fails.
      StringBuilder sb = new StringBuilder(ws_response);
      
      openSSLSocket3(new URL(pda_url));
      wsElencoPartiSIECIC(id_risorsa, ws_url, rg_fascicolo_id_flusso_fascicolo_registro, sb);
      closeSSLSocket3();
      
      _ProfiloFascicoloSIECICServlet(id_risorsa, archivio, sb.toString());
    }
    catch(Throwable e)
    {
      result_pw = "ERROR_10";
      e.printStackTrace();
    }
  } 
  
  /**
   * Reads the key positions as office, archivio, number and year, which is why the SIGP deadline
   * search swaps the last two.
   */
  private void wsProfiloFascicoloSIGP(int id_risorsa, URL ws_url, String rg_fascicolo)
  {
    try
    {
      String[] x = rg_fascicolo.split("\t");
      String ug_code = x[0];
      String archivio = x[1];
      String numero_ruolo = x[2];
      String anno_ruolo = x[3];
    
      BufferedReader br = new BufferedReader(new InputStreamReader(ssl_socket_2.getInputStream(), "UTF-8"));
      BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(ssl_socket_2.getOutputStream(), "UTF-8"));
      
      String data =   
      "<soap-env:Envelope xmlns:xsd='http://www.w3.org/2001/XMLSchema' xmlns:xsi='http://www.w3.org/2001/XMLSchema-instance' xmlns:soap-env='http://schemas.xmlsoap.org/soap/envelope/' soap-env:encodingStyle='http://schemas.xmlsoap.org/soap/encoding/'>"
      + "<soap-env:Header>"
      + "<ns1:InvocationDomain xmlns:ns1='http://www.netserv.it/anag/security' soap-env:mustUnderstand='1' soap-env:actor='http://schemas.xmlsoap.org/soap/actor/next' group='" + ug_code + "' name='JPW' role='AVV'/>"
      + "</soap-env:Header>"
      + "<soap-env:Body>"
      + "<ns2:execute xmlns:ns2='urn:" + archivio + "'>"
      + "<ns2:name>ProfiloFascicolo</ns2:name>" 
      + "<ns2:valueSet>" 
      + "<ns2:value name='idUfficio' type='string'>" + ug_code + "</ns2:value>"
      + "<ns2:value name='numero' type='integer'>" + numero_ruolo + "</ns2:value>"
      + "<ns2:value name='anno' type='string'>" + anno_ruolo + "</ns2:value>"
      + "<ns2:value name='subpro' type='integer'></ns2:value>"
      + "<ns2:value name='fascPrecedente' type='boolean'>false</ns2:value>"
      + "<ns2:value name='scadTermini' type='boolean'>false</ns2:value>"
      + "</ns2:valueSet>"
      + "<ns2:orderBy></ns2:orderBy>" 
      + "</ns2:execute>"
      + "</soap-env:Body>"
      + "</soap-env:Envelope>";
      
      bw.write("POST " + ws_url + " HTTP/1.0\r\n");
      bw.write("Content-Length: " + data.length() + "\r\n");
      bw.write("Content-Type: text/xml; charset=utf-8\r\n");
      bw.write("Host: " + ws_url.getHost() + ":" + ws_url.getPort() + "\r\n");
      bw.write("User-Agent: Mozilla/5.0\r\n");
      bw.write("\r\n");
      bw.write(data);
      bw.flush();

      boolean in_body = false;
      String ws_response = "";
      String s = br.readLine();
      while(s != null)
      {
        if(in_body == false && s.startsWith("<SOAP-ENV:Envelope"))
          in_body = true;
        if(in_body)
          ws_response = ws_response + s;
        s = br.readLine();
      }
      
      bw.close();
      br.close();
      
      _ProfiloFascicoloSIGPServlet(id_risorsa, archivio, ws_response);
    }
    catch(Throwable e)
    {
      result_pw = "ERROR_10";
      e.printStackTrace();
    }
  }
  
  /**
   * The result is appended to sb rather than returned, so the profile caller can forward both
   * responses together.
   */
  private void wsElencoPartiSIECIC(int id_risorsa, URL ws_url, String rg_fascicolo_id_flusso_fascicolo_registro, StringBuilder sb)
  {
    try
    {
      //il registro indica la TIPOLOGIA di PARTI DA RECUPERARE
      String[] x = rg_fascicolo_id_flusso_fascicolo_registro.split("\t");
      String ug_code = x[0];
      String archivio = x[1];
      String numero_ruolo = x[2];
      String anno_ruolo = x[3];
      String id_flusso_fascicolo = x[4];
      // Example values: "ESM" and "ESIM" start with "ES" and ask for ElencoPartiEC, while "FALL"
      // asks for ElencoPartiPC.
      String registro = x[5];
    
      BufferedReader br = new BufferedReader(new InputStreamReader(ssl_socket_3.getInputStream(), "UTF-8"));
      BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(ssl_socket_3.getOutputStream(), "UTF-8"));
      
      String data =   
      "<soap-env:Envelope xmlns:xsd='http://www.w3.org/2001/XMLSchema' xmlns:xsi='http://www.w3.org/2001/XMLSchema-instance' xmlns:soap-env='http://schemas.xmlsoap.org/soap/envelope/' soap-env:encodingStyle='http://schemas.xmlsoap.org/soap/encoding/'>"
      + "<soap-env:Header>"
      + "<ns1:InvocationDomain xmlns:ns1='http://www.netserv.it/anag/security' soap-env:mustUnderstand='1' soap-env:actor='http://schemas.xmlsoap.org/soap/actor/next' group='" + ug_code + "' name='JPW' role='AVV'/>"
      + "</soap-env:Header>"
      + "<soap-env:Body>"
      + "<ns2:execute xmlns:ns2='urn:" + archivio + "'>"
      + "<ns2:name>" + ((registro.startsWith("ES")) ? "ElencoPartiEC" : "ElencoPartiPC") + "</ns2:name>" 
      + "<ns2:valueSet>" 
      + "<ns2:value name='idUfficio' type='string'>" + ug_code + "</ns2:value>"
      + "<ns2:value name='idRuoloJPW' type='string'>AVV</ns2:value>"
      + "<ns2:value name='idDfa' type='string'>" + id_flusso_fascicolo + "</ns2:value>"
      + "<ns2:value name='registro' type='string'>" + registro + "</ns2:value>"
      + "<ns2:value name='scadTermini' type='boolean'>false</ns2:value>"
      + "</ns2:valueSet>"
      + "<ns2:orderBy></ns2:orderBy>" 
      + "</ns2:execute>"
      + "</soap-env:Body>"
      + "</soap-env:Envelope>";
      
      bw.write("POST " + ws_url + " HTTP/1.0\r\n");
      bw.write("Content-Length: " + data.length() + "\r\n");
      bw.write("Content-Type: text/xml; charset=utf-8\r\n");
      bw.write("Host: " + ws_url.getHost() + ":" + ws_url.getPort() + "\r\n");
      bw.write("User-Agent: Mozilla/5.0\r\n");
      bw.write("\r\n");
      bw.write(data);
      bw.flush();

      boolean in_body = false;
      String ws_response = "";
      String s = br.readLine();
      while(s != null)
      {
        if(in_body == false && s.startsWith("<SOAP-ENV:Envelope"))
          in_body = true;
        if(in_body)
          ws_response = ws_response + s;
        s = br.readLine();
      }
      
      bw.close();
      br.close();
      
      // The leading "\n" separates this envelope from the profile envelope already in sb.
      sb.append("\n" + ws_response);
    }
    catch(Throwable e)
    {
      result_pw = "ERROR_10";
      e.printStackTrace();
    }
  }
  
  /**
   * Posts the raw SOAP envelope as a UTF-8 XML body, passing id_risorsa and archivio as plain
   * request headers next to the session cookie. The response is opened to complete the exchange
   * but not read.
   */
  private void _RicercaAgendaSICIDServlet(int id_risorsa, String archivio, String ws_response)
  {
    try
    {
      URL url = getDocumentBase();
      URL servlet_url = new URL(url.getProtocol() + "://" + url.getHost() + ":" + url.getPort() + "/WE/servlet/RicercaAgendaSICIDServlet");
      HttpURLConnection servlet_connection = (HttpURLConnection)servlet_url.openConnection();
      if(url.getProtocol().equals("https"))
        ((HttpsURLConnection)servlet_connection).setSSLSocketFactory(https_socket_factory);
      servlet_connection.setDoInput(true);
      servlet_connection.setDoOutput(true);
      servlet_connection.setUseCaches(false);
      servlet_connection.setChunkedStreamingMode(0);
      servlet_connection.setRequestMethod("POST");
      servlet_connection.setRequestProperty("Cookie", "JSESSIONID=" + http_session_id);
      servlet_connection.setRequestProperty("id_risorsa", Integer.toString(id_risorsa));
      servlet_connection.setRequestProperty("archivio", archivio);
      // Request properties must be set before getOutputStream, which starts the request.
      servlet_connection.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
      
      ByteArrayInputStream bais = new ByteArrayInputStream(ws_response.getBytes("UTF-8"));
      // An empty envelope sends no body; opening the input stream below still issues the request.
      if(bais.available() > 0)
      {
        BufferedOutputStream bos = new BufferedOutputStream(servlet_connection.getOutputStream());
        int next_byte = bais.read();
        while(next_byte != -1)
        {
          bos.write(next_byte);
          next_byte = bais.read();
        }
        bos.close();
      }
      bais.close();
      
      // HttpURLConnection reports an HTTP error status here as an IOException, which the catch
      // turns into ERROR_10.
      BufferedInputStream bis = new BufferedInputStream(servlet_connection.getInputStream());
        
      bis.close();
    }
    catch(Throwable e)
    {
      result_pw = "ERROR_10";
      e.printStackTrace();
    }
  }
  
  /**
   * Same pattern, posting to RicercaAgendaSIECICServlet; the archivio header carries the SIECIC
   * archive name.
   */
  private void _RicercaAgendaSIECICServlet(int id_risorsa, String archivio, String ws_response)
  {
    try
    {
      URL url = getDocumentBase();
      URL servlet_url = new URL(url.getProtocol() + "://" + url.getHost() + ":" + url.getPort() + "/WE/servlet/RicercaAgendaSIECICServlet");
      HttpURLConnection servlet_connection = (HttpURLConnection)servlet_url.openConnection();
      if(url.getProtocol().equals("https"))
        ((HttpsURLConnection)servlet_connection).setSSLSocketFactory(https_socket_factory);
      servlet_connection.setDoInput(true);
      servlet_connection.setDoOutput(true);
      servlet_connection.setUseCaches(false);
      servlet_connection.setChunkedStreamingMode(0);
      servlet_connection.setRequestMethod("POST");
      servlet_connection.setRequestProperty("Cookie", "JSESSIONID=" + http_session_id);
      servlet_connection.setRequestProperty("id_risorsa", Integer.toString(id_risorsa));
      servlet_connection.setRequestProperty("archivio", archivio);
      servlet_connection.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
      
      ByteArrayInputStream bais = new ByteArrayInputStream(ws_response.getBytes("UTF-8"));
      if(bais.available() > 0)
      {
        BufferedOutputStream bos = new BufferedOutputStream(servlet_connection.getOutputStream());
        int next_byte = bais.read();
        while(next_byte != -1)
        {
          bos.write(next_byte);
          next_byte = bais.read();
        }
        bos.close();
      }
      bais.close();
      
      BufferedInputStream bis = new BufferedInputStream(servlet_connection.getInputStream());
        
      bis.close();
    }
    catch(Throwable e)
    {
      result_pw = "ERROR_10";
      e.printStackTrace();
    }
  }
  
  /**
   * Same pattern, for SIGP agenda envelopes.
   */
  private void _RicercaAgendaSIGPServlet(int id_risorsa, String archivio, String ws_response)
  {
    try
    {
      URL url = getDocumentBase();
      URL servlet_url = new URL(url.getProtocol() + "://" + url.getHost() + ":" + url.getPort() + "/WE/servlet/RicercaAgendaSIGPServlet");
      HttpURLConnection servlet_connection = (HttpURLConnection)servlet_url.openConnection();
      if(url.getProtocol().equals("https"))
        ((HttpsURLConnection)servlet_connection).setSSLSocketFactory(https_socket_factory);
      servlet_connection.setDoInput(true);
      servlet_connection.setDoOutput(true);
      servlet_connection.setUseCaches(false);
      servlet_connection.setChunkedStreamingMode(0);
      servlet_connection.setRequestMethod("POST");
      servlet_connection.setRequestProperty("Cookie", "JSESSIONID=" + http_session_id);
      servlet_connection.setRequestProperty("id_risorsa", Integer.toString(id_risorsa));
      servlet_connection.setRequestProperty("archivio", archivio);
      servlet_connection.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
      
      ByteArrayInputStream bais = new ByteArrayInputStream(ws_response.getBytes("UTF-8"));
      if(bais.available() > 0)
      {
        BufferedOutputStream bos = new BufferedOutputStream(servlet_connection.getOutputStream());
        int next_byte = bais.read();
        while(next_byte != -1)
        {
          bos.write(next_byte);
          next_byte = bais.read();
        }
        bos.close();
      }
      bais.close();
      
      BufferedInputStream bis = new BufferedInputStream(servlet_connection.getInputStream());
        
      bis.close();
    }
    catch(Throwable e)
    {
      result_pw = "ERROR_10";
      e.printStackTrace();
    }
  }
  
  /**
   * Same pattern, for SICID deadline envelopes; the "U" and "S" filters arrive as separate posts.
   */
  private void _RicercaScadenzeSICIDServlet(int id_risorsa, String archivio, String ws_response)
  {
    try
    {
      URL url = getDocumentBase();
      URL servlet_url = new URL(url.getProtocol() + "://" + url.getHost() + ":" + url.getPort() + "/WE/servlet/RicercaScadenzeSICIDServlet");
      HttpURLConnection servlet_connection = (HttpURLConnection)servlet_url.openConnection();
      if(url.getProtocol().equals("https"))
        ((HttpsURLConnection)servlet_connection).setSSLSocketFactory(https_socket_factory);
      servlet_connection.setDoInput(true);
      servlet_connection.setDoOutput(true);
      servlet_connection.setUseCaches(false);
      servlet_connection.setChunkedStreamingMode(0);
      servlet_connection.setRequestMethod("POST");
      servlet_connection.setRequestProperty("Cookie", "JSESSIONID=" + http_session_id);
      servlet_connection.setRequestProperty("id_risorsa", Integer.toString(id_risorsa));
      servlet_connection.setRequestProperty("archivio", archivio);
      servlet_connection.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
      
      ByteArrayInputStream bais = new ByteArrayInputStream(ws_response.getBytes("UTF-8"));
      if(bais.available() > 0)
      {
        BufferedOutputStream bos = new BufferedOutputStream(servlet_connection.getOutputStream());
        int next_byte = bais.read();
        while(next_byte != -1)
        {
          bos.write(next_byte);
          next_byte = bais.read();
        }
        bos.close();
      }
      bais.close();
      
      BufferedInputStream bis = new BufferedInputStream(servlet_connection.getInputStream());
        
      bis.close();
    }
    catch(Throwable e)
    {
      result_pw = "ERROR_10";
      e.printStackTrace();
    }
  }
  
  /**
   * Same pattern, for SIECIC deadline envelopes: one post per registro and filter pair, six per
   * office.
   */
  private void _RicercaScadenzeSIECICServlet(int id_risorsa, String archivio, String ws_response)
  {
    try
    {
      URL url = getDocumentBase();
      URL servlet_url = new URL(url.getProtocol() + "://" + url.getHost() + ":" + url.getPort() + "/WE/servlet/RicercaScadenzeSIECICServlet");
      HttpURLConnection servlet_connection = (HttpURLConnection)servlet_url.openConnection();
      if(url.getProtocol().equals("https"))
        ((HttpsURLConnection)servlet_connection).setSSLSocketFactory(https_socket_factory);
      servlet_connection.setDoInput(true);
      servlet_connection.setDoOutput(true);
      servlet_connection.setUseCaches(false);
      servlet_connection.setChunkedStreamingMode(0);
      servlet_connection.setRequestMethod("POST");
      servlet_connection.setRequestProperty("Cookie", "JSESSIONID=" + http_session_id);
      servlet_connection.setRequestProperty("id_risorsa", Integer.toString(id_risorsa));
      servlet_connection.setRequestProperty("archivio", archivio);
      servlet_connection.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
      
      ByteArrayInputStream bais = new ByteArrayInputStream(ws_response.getBytes("UTF-8"));
      if(bais.available() > 0)
      {
        BufferedOutputStream bos = new BufferedOutputStream(servlet_connection.getOutputStream());
        int next_byte = bais.read();
        while(next_byte != -1)
        {
          bos.write(next_byte);
          next_byte = bais.read();
        }
        bos.close();
      }
      bais.close();
      
      BufferedInputStream bis = new BufferedInputStream(servlet_connection.getInputStream());
        
      bis.close();
    }
    catch(Throwable e)
    {
      result_pw = "ERROR_10";
      e.printStackTrace();
    }
  }
  
  /**
   * Same pattern, for SIGP deadline envelopes.
   */
  private void _RicercaScadenzeSIGPServlet(int id_risorsa, String archivio, String ws_response)
  {
    try
    {
      URL url = getDocumentBase();
      URL servlet_url = new URL(url.getProtocol() + "://" + url.getHost() + ":" + url.getPort() + "/WE/servlet/RicercaScadenzeSIGPServlet");
      HttpURLConnection servlet_connection = (HttpURLConnection)servlet_url.openConnection();
      if(url.getProtocol().equals("https"))
        ((HttpsURLConnection)servlet_connection).setSSLSocketFactory(https_socket_factory);
      servlet_connection.setDoInput(true);
      servlet_connection.setDoOutput(true);
      servlet_connection.setUseCaches(false);
      servlet_connection.setChunkedStreamingMode(0);
      servlet_connection.setRequestMethod("POST");
      servlet_connection.setRequestProperty("Cookie", "JSESSIONID=" + http_session_id);
      servlet_connection.setRequestProperty("id_risorsa", Integer.toString(id_risorsa));
      servlet_connection.setRequestProperty("archivio", archivio);
      servlet_connection.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
      
      ByteArrayInputStream bais = new ByteArrayInputStream(ws_response.getBytes("UTF-8"));
      if(bais.available() > 0)
      {
        BufferedOutputStream bos = new BufferedOutputStream(servlet_connection.getOutputStream());
        int next_byte = bais.read();
        while(next_byte != -1)
        {
          bos.write(next_byte);
          next_byte = bais.read();
        }
        bos.close();
      }
      bais.close();
      
      BufferedInputStream bis = new BufferedInputStream(servlet_connection.getInputStream());
        
      bis.close();
    }
    catch(Throwable e)
    {
      result_pw = "ERROR_10";
      e.printStackTrace();
    }
  }
  
  /**
   * Receives one profile envelope per distinct fascicolo.
   */
  private void _ProfiloFascicoloSICIDServlet(int id_risorsa, String archivio, String ws_response)
  {
    try
    {
      URL url = getDocumentBase();
      URL servlet_url = new URL(url.getProtocol() + "://" + url.getHost() + ":" + url.getPort() + "/WE/servlet/ProfiloFascicoloSICIDServlet");
      HttpURLConnection servlet_connection = (HttpURLConnection)servlet_url.openConnection();
      if(url.getProtocol().equals("https"))
        ((HttpsURLConnection)servlet_connection).setSSLSocketFactory(https_socket_factory);
      servlet_connection.setDoInput(true);
      servlet_connection.setDoOutput(true);
      servlet_connection.setUseCaches(false);
      servlet_connection.setChunkedStreamingMode(0);
      servlet_connection.setRequestMethod("POST");
      servlet_connection.setRequestProperty("Cookie", "JSESSIONID=" + http_session_id);
      servlet_connection.setRequestProperty("id_risorsa", Integer.toString(id_risorsa));
      servlet_connection.setRequestProperty("archivio", archivio);
      servlet_connection.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
      
      ByteArrayInputStream bais = new ByteArrayInputStream(ws_response.getBytes("UTF-8"));
      if(bais.available() > 0)
      {
        BufferedOutputStream bos = new BufferedOutputStream(servlet_connection.getOutputStream());
        int next_byte = bais.read();
        while(next_byte != -1)
        {
          bos.write(next_byte);
          next_byte = bais.read();
        }
        bos.close();
      }
      bais.close();
      
      BufferedInputStream bis = new BufferedInputStream(servlet_connection.getInputStream());
        
      bis.close();
    }
    catch(Throwable e)
    {
      result_pw = "ERROR_10";
      e.printStackTrace();
    }
  }
  
  /**
   * Receives the profile envelope, possibly followed by a line break and the parties envelope.
   */
  private void _ProfiloFascicoloSIECICServlet(int id_risorsa, String archivio, String ws_response)
  {
    try
    {
      URL url = getDocumentBase();
      URL servlet_url = new URL(url.getProtocol() + "://" + url.getHost() + ":" + url.getPort() + "/WE/servlet/ProfiloFascicoloSIECICServlet");
      HttpURLConnection servlet_connection = (HttpURLConnection)servlet_url.openConnection();
      if(url.getProtocol().equals("https"))
        ((HttpsURLConnection)servlet_connection).setSSLSocketFactory(https_socket_factory);
      servlet_connection.setDoInput(true);
      servlet_connection.setDoOutput(true);
      servlet_connection.setUseCaches(false);
      servlet_connection.setChunkedStreamingMode(0);
      servlet_connection.setRequestMethod("POST");
      servlet_connection.setRequestProperty("Cookie", "JSESSIONID=" + http_session_id);
      servlet_connection.setRequestProperty("id_risorsa", Integer.toString(id_risorsa));
      servlet_connection.setRequestProperty("archivio", archivio);
      servlet_connection.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
      
      ByteArrayInputStream bais = new ByteArrayInputStream(ws_response.getBytes("UTF-8"));
      if(bais.available() > 0)
      {
        BufferedOutputStream bos = new BufferedOutputStream(servlet_connection.getOutputStream());
        int next_byte = bais.read();
        while(next_byte != -1)
        {
          bos.write(next_byte);
          next_byte = bais.read();
        }
        bos.close();
      }
      bais.close();
      
      BufferedInputStream bis = new BufferedInputStream(servlet_connection.getInputStream());
        
      bis.close();
    }
    catch(Throwable e)
    {
      result_pw = "ERROR_10";
      e.printStackTrace();
    }
  }
  
  /**
   * Same pattern, for SIGP profile envelopes.
   */
  private void _ProfiloFascicoloSIGPServlet(int id_risorsa, String archivio, String ws_response)
  {
    try
    {
      URL url = getDocumentBase();
      URL servlet_url = new URL(url.getProtocol() + "://" + url.getHost() + ":" + url.getPort() + "/WE/servlet/ProfiloFascicoloSIGPServlet");
      HttpURLConnection servlet_connection = (HttpURLConnection)servlet_url.openConnection();
      if(url.getProtocol().equals("https"))
        ((HttpsURLConnection)servlet_connection).setSSLSocketFactory(https_socket_factory);
      servlet_connection.setDoInput(true);
      servlet_connection.setDoOutput(true);
      servlet_connection.setUseCaches(false);
      servlet_connection.setChunkedStreamingMode(0);
      servlet_connection.setRequestMethod("POST");
      servlet_connection.setRequestProperty("Cookie", "JSESSIONID=" + http_session_id);
      servlet_connection.setRequestProperty("id_risorsa", Integer.toString(id_risorsa));
      servlet_connection.setRequestProperty("archivio", archivio);
      servlet_connection.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
      
      ByteArrayInputStream bais = new ByteArrayInputStream(ws_response.getBytes("UTF-8"));
      if(bais.available() > 0)
      {
        BufferedOutputStream bos = new BufferedOutputStream(servlet_connection.getOutputStream());
        int next_byte = bais.read();
        while(next_byte != -1)
        {
          bos.write(next_byte);
          next_byte = bais.read();
        }
        bos.close();
      }
      bais.close();
      
      BufferedInputStream bis = new BufferedInputStream(servlet_connection.getInputStream());
        
      bis.close();
    }
    catch(Throwable e)
    {
      result_pw = "ERROR_10";
      e.printStackTrace();
    }
  }
  
  /**
   * Fetches one document from the web services in two round trips on socket 1: first its file name
   * and size, then its content. The content is saved under that file name in ~/WE or a chosen
   * directory.
   */
  public void downloadDocumentoPW(String pda_url, String ug_code, String archivio, int id_documento_pw, boolean directory_predefinita)
  {
    try
    {
      result_download_documento_pw = "ERROR_OPTION";
      
      this.pda_url = pda_url;
      // Passing "_FALSE_" as cf_risorsa makes initSSLSocket skip the fiscal-code comparison and
      // its dialog; the card TLS setup still runs and sets credential.
      initSSLSocket("_FALSE_");
      
      File d = null;
      if(directory_predefinita)
      {
        d = new File(System.getProperty("user.home") + "/WE");
        if(d.exists() == false)
          d.mkdirs();
      }
      else
      {
        JFileChooser fc = new JFileChooser();
        fc.setDialogTitle("Save");
        fc.setFileHidingEnabled(true);
        fc.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
        int state = fc.showSaveDialog(null);
        if(state == JFileChooser.CANCEL_OPTION)
          result_download_documento_pw = "CANCEL_OPTION";
        else if(state == JFileChooser.APPROVE_OPTION)
          d = fc.getSelectedFile();
      }
      
      if(result_download_documento_pw.equals("CANCEL_OPTION") == false)
      {
        // The endpoint suffix follows the archive: the three SICID archives share JPW_SICID, while
        // SIECIC and SIGP have their own. An unknown archivio gets no suffix.
        String ws_url = pda_url + "/pda/pycons/" + PCT.getUGGL("_" + ug_code);
        if(archivio.equals("CONS-SICC-BE") || archivio.equals("CONS-SIL-BE") || archivio.equals("CONS-SIVG-BE"))
          ws_url += "/JPW_SICID";
        else if(archivio.equals("CONS-SIECIC-BE"))
          ws_url += "/JPW_SIECIC";
        else if(archivio.equals("CONS-SIGP-BE"))
          ws_url += "/JPW_SIGP";

        openSSLSocket1(new URL(pda_url));
        String info_file = downloadDocumentoPW1(new URL(ws_url), ug_code, archivio, id_documento_pw);  //nome_file/dimensione_file
        closeSSLSocket1();
        
        // info_file has the form "name/size": "atto.pdf/2048" gives nome_file "atto.pdf" and
        // dimensione_file 2048. A null or empty value from a failed first call skips the download
        // and keeps ERROR_OPTION.
        if(info_file != null && info_file.length() > 0)
        {
          String[] info_parts = info_file.split("/");
          String nome_file = info_parts[0];
          File f = new File(d, nome_file);
          // The size only scales the progress bar in downloadDocumentoPW2; the saved content comes
          // from the response itself.
          long dimensione_file = Long.parseLong(info_parts[1]);
          
          openSSLSocket1(new URL(pda_url));
          downloadDocumentoPW2(new URL(ws_url), ug_code, archivio, id_documento_pw, f.getAbsolutePath(), dimensione_file);
          closeSSLSocket1();
        }
      }
    }
    catch(Throwable e)
    {
      e.printStackTrace();
    }
    System.out.println("downloadDocumentoPW=" + result_download_documento_pw);
  }
  
  /**
   * Returns "originalName/size" from the first nomeFileOriginale and dimensioneFile elements of
   * the response, or null on any failure.
   */
  private String downloadDocumentoPW1(URL ws_url, String ug_code, String archivio, int id_documento_pw)
  {
    String info_file = null;
    try
    {
      // The user id is the credential's fiscal code with every space removed ("AB C12" becomes
      // "ABC12"), or "" when there is none. Only the SICID archives receive it.
      String cf = (credential.getFiscalCode() == null || credential.getFiscalCode().length() == 0) ? "" : credential.getFiscalCode().replaceAll(" ", "");
      
      BufferedReader br = new BufferedReader(new InputStreamReader(ssl_socket_1.getInputStream(), "UTF-8"));
      BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(ssl_socket_1.getOutputStream(), "UTF-8"));
      
      String data = "";
      
      if(archivio.equals("CONS-SICC-BE") || archivio.equals("CONS-SIL-BE") || archivio.equals("CONS-SIVG-BE"))
      {
        data = 
        "<soap-env:Envelope xmlns:xsd='http://www.w3.org/2001/XMLSchema' xmlns:xsi='http://www.w3.org/2001/XMLSchema-instance' xmlns:soap-env='http://schemas.xmlsoap.org/soap/envelope/' soap-env:encodingStyle='http://schemas.xmlsoap.org/soap/encoding/'>" 
        + "<soap-env:Header>"
        + "<ns1:InvocationDomain xmlns:ns1='http://www.netserv.it/anag/security' soap-env:mustUnderstand='1' soap-env:actor='http://schemas.xmlsoap.org/soap/actor/next' group='" + ug_code + "' name='JPW' role='AVV'/>"
        + "</soap-env:Header>"
        + "<soap-env:Body>"
        + "<ns2:estraiProfiloDocumento xmlns:ns2='urn:BEAFascicoloInformatico-distr'>"
        + "<ns2:idUtenteCorrente>" + cf + "</ns2:idUtenteCorrente>"
        + "<ns2:idDoc>" + id_documento_pw + "</ns2:idDoc>"
        + "<ns2:registro>" + archivio + "</ns2:registro>"
        + "<ns2:ruoloApplicativo>AVV</ns2:ruoloApplicativo>"
        + "</ns2:estraiProfiloDocumento>"
        + "</soap-env:Body>"
        + "</soap-env:Envelope>";
      }
      else if(archivio.equals("CONS-SIECIC-BE"))
      {
        data = 
        "<soap-env:Envelope xmlns:xsd='http://www.w3.org/2001/XMLSchema' xmlns:xsi='http://www.w3.org/2001/XMLSchema-instance' xmlns:soap-env='http://schemas.xmlsoap.org/soap/envelope/' soap-env:encodingStyle='http://schemas.xmlsoap.org/soap/encoding/'>" 
        + "<soap-env:Header>"
        + "<ns1:InvocationDomain xmlns:ns1='http://www.netserv.it/anag/security' soap-env:mustUnderstand='1' soap-env:actor='http://schemas.xmlsoap.org/soap/actor/next' group='" + ug_code + "' name='JPW' role='AVV'/>"
        + "</soap-env:Header>"
        + "<soap-env:Body>"
        + "<ns2:estraiProfiloDocumento xmlns:ns2='http://elsagdatamat.com/bea/pct/siecic/ws/fascicolo'>"
        + "<ns2:idDoc>" + id_documento_pw + "</ns2:idDoc>"
        + "</ns2:estraiProfiloDocumento>"
        + "</soap-env:Body>"
        + "</soap-env:Envelope>";
      }
      else if(archivio.equals("CONS-SIGP-BE"))
      {
        bw.close();
        br.close();
        // SIGP has no profile call here. The name is fixed as "<id>.pdf" and the size as 1024, and
        // the streams are closed first, so the caller's closeSSLSocket1 finds the socket closed.
        info_file = id_documento_pw + ".pdf/1024";

        return info_file;
      }    
      
      bw.write("POST " + ws_url + " HTTP/1.0\r\n");
      bw.write("Content-Length: " + data.length() + "\r\n");
      bw.write("Content-Type: text/xml; charset=utf-8\r\n");
      bw.write("Host: " + ws_url.getHost() + ":" + ws_url.getPort() + "\r\n");
      bw.write("User-Agent: Mozilla/5.0\r\n");
      bw.write("\r\n");
      bw.write(data);
      bw.flush();

      boolean in_body = false;
      String ws_response = "";
      String s = br.readLine();
      while(s != null)
      {
        if(in_body == false && s.startsWith("<SOAP-ENV:Envelope"))
          in_body = true;
        if(in_body)
          ws_response = ws_response + s;
        s = br.readLine();
      }
      
      bw.close();
      br.close();
      
      //nomeFile/dimensioneFile
      LSInput lsi = XMLUtils.domils.createLSInput();
      lsi.setEncoding("UTF-8");
      lsi.setStringData(ws_response);
      Document document = XMLUtils.lsp.parse(lsi);  
      // Only the first occurrence of each element is used, and a missing element throws, making
      // the method return null.
      info_file = document.getElementsByTagName("nomeFileOriginale").item(0).getTextContent();
      info_file +=  "/" + document.getElementsByTagName("dimensioneFile").item(0).getTextContent();
      return info_file;
    }
    catch(Throwable e)
    {
      e.printStackTrace();
    }
    return info_file;
  }
  
  /**
   * Requests the document on socket 1 and collects the whole response, headers included. It takes
   * the boundary from the multipart Content-Type line, cuts out the document part, decodes its
   * base64 body and writes it to download_path.
   */
  private void downloadDocumentoPW2(URL ws_url, String ug_code, String archivio, int id_documento_pw, String download_path, long dimensione_file)
  {
    try
    {
      File f = new File(download_path);
      
      String cf = (credential.getFiscalCode() == null || credential.getFiscalCode().length() == 0) ? "" : credential.getFiscalCode().replaceAll(" ", "");
      
      BufferedReader br = new BufferedReader(new InputStreamReader(ssl_socket_1.getInputStream(), "UTF-8"));
      BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(ssl_socket_1.getOutputStream(), "UTF-8"));
      
      String data = "";
      
      if(archivio.equals("CONS-SICC-BE") || archivio.equals("CONS-SIL-BE") || archivio.equals("CONS-SIVG-BE"))
      {
        data = 
        "<soap-env:Envelope xmlns:xsd='http://www.w3.org/2001/XMLSchema' xmlns:xsi='http://www.w3.org/2001/XMLSchema-instance' xmlns:soap-env='http://schemas.xmlsoap.org/soap/envelope/' soap-env:encodingStyle='http://schemas.xmlsoap.org/soap/encoding/'>" 
        + "<soap-env:Header>"
        + "<ns1:InvocationDomain xmlns:ns1='http://www.netserv.it/anag/security' soap-env:mustUnderstand='1' soap-env:actor='http://schemas.xmlsoap.org/soap/actor/next' group='" + ug_code + "' name='JPW' role='AVV'/>"
        + "</soap-env:Header>"
        + "<soap-env:Body>"
        + "<ns2:downloadDocumento xmlns:ns2='urn:BEAFascicoloInformatico-distr'>"
        + "<ns2:idUtenteCorrente>" + cf + "</ns2:idUtenteCorrente>"
        + "<ns2:idDoc>" + id_documento_pw + "</ns2:idDoc>"
        + "<ns2:original>false</ns2:original>"
        + "</ns2:downloadDocumento>"
        + "</soap-env:Body>"
        + "</soap-env:Envelope>";
      }
      else if(archivio.equals("CONS-SIECIC-BE"))
      {
        data = 
        "<soap-env:Envelope xmlns:xsd='http://www.w3.org/2001/XMLSchema' xmlns:xsi='http://www.w3.org/2001/XMLSchema-instance' xmlns:soap-env='http://schemas.xmlsoap.org/soap/envelope/' soap-env:encodingStyle='http://schemas.xmlsoap.org/soap/encoding/'>" 
        + "<soap-env:Header>"
        + "<ns1:InvocationDomain xmlns:ns1='http://www.netserv.it/anag/security' soap-env:mustUnderstand='1' soap-env:actor='http://schemas.xmlsoap.org/soap/actor/next' group='" + ug_code + "' name='JPW' role='AVV'/>"
        + "</soap-env:Header>"
        + "<soap-env:Body>"
        + "<ns2:downloadDocumento xmlns:ns2='http://elsagdatamat.com/bea/pct/siecic/ws/fascicolo'>"
        + "<ns2:idDoc>" + id_documento_pw + "</ns2:idDoc>"
        + "<ns2:original>false</ns2:original>"
        + "</ns2:downloadDocumento>"
        + "</soap-env:Body>"
        + "</soap-env:Envelope>";
      }
      else if(archivio.equals("CONS-SIGP-BE"))
      {
        data = 
        "<soap-env:Envelope xmlns:xsd='http://www.w3.org/2001/XMLSchema' xmlns:xsi='http://www.w3.org/2001/XMLSchema-instance' xmlns:soap-env='http://schemas.xmlsoap.org/soap/envelope/' soap-env:encodingStyle='http://schemas.xmlsoap.org/soap/encoding/'>" 
        + "<soap-env:Header>" 
        + "<ns1:InvocationDomain xmlns:ns1='http://www.netserv.it/anag/security' soap-env:mustUnderstand='1' soap-env:actor='http://schemas.xmlsoap.org/soap/actor/next' group='" + ug_code + "' name='JPW' role='AVV'/>"
        + "</soap-env:Header>"
        + "<soap-env:Body>"
        + "<ns2:downloadAtto xmlns:ns2='urn:sigp-consultazioneDocumenti'>" 
        + "<ns2:idrepeatto>" + id_documento_pw + "</ns2:idrepeatto>" 
        + "</ns2:downloadAtto>"
        + "</soap-env:Body>" 
        + "</soap-env:Envelope>";
      }
      
      bw.write("POST " + ws_url + " HTTP/1.0\r\n");
      bw.write("Content-Length: " + data.length() + "\r\n");
      bw.write("Content-Type: text/xml; charset=utf-8\r\n");
      bw.write("Host: " + ws_url.getHost() + ":" + ws_url.getPort() + "\r\n");
      bw.write("User-Agent: Mozilla/5.0\r\n");
      bw.write("\r\n");
      bw.write(data);
      bw.flush();

      Frame frame = new Frame("Download del file in corso...");
      Dimension screen_size = Toolkit.getDefaultToolkit().getScreenSize();
      frame.setSize(new Dimension(300, 60));
      int x = (screen_size.width - frame.getWidth()) / 2;
      int y = (screen_size.height - frame.getHeight()) / 2;
      frame.setLocation(new Point(x, y));
      frame.setLayout(null);
      frame.setVisible(true);
      Graphics graphics = frame.getGraphics();
      graphics.setColor(new Color(32, 64, 96, 255));
      graphics.drawRect(20, 30, 260, 20);
      
      long current_value = 0;
      long total_value = dimensione_file;
      
      String boundary = "";
      String ws_response = "";
      String s = br.readLine();
      while(s != null)
      {
        // Example header: Content-Type: multipart/related; type="text/xml"; boundary="B1" gives
        // boundary "B1". The greedy group runs to the last quote on the line, so this relies on
        // boundary being the last quoted parameter.
        if(s.startsWith("Content-Type: multipart/related;") && s.indexOf("boundary=") >= 0)
          boundary = s.replaceAll(".*boundary=\"(.+)\".*", "$1");
        // Lines are rejoined with "\n" because readLine strips the line ends, so a blank line
        // inside a part becomes "\n\n".
        ws_response = ws_response + s + "\n";
        s = br.readLine();
      }
      
      bw.close();
      br.close();
      
      //il terzo blocco della risposta multipart contiene il documento in base64
      ws_response = ws_response.split("--" + boundary)[2];
      // After the earlier split on "--" + boundary, index 0 is everything before the first
      // delimiter, 1 the SOAP part and 2 the document part. Splitting on blank lines drops the
      // part's headers and keeps the body, whose line breaks are then removed before base64
      // decoding.
      ws_response = ws_response.split("\n\n")[1];
      ws_response = ws_response.replaceAll("\n", "");
      ByteArrayInputStream bais = new ByteArrayInputStream(Base64.decodeBase64(ws_response));
      if(bais.available() > 0)
      {
        BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(f));
        int next_byte = bais.read();
        while(next_byte != -1)
        {
          bos.write(next_byte);
          if((current_value % 1024) == 0)
            graphics.fillRect(20, 30, (int)(current_value * 260 / total_value), 20);
          next_byte = bais.read();
          current_value++; 
        }
        bos.close();
        // Set only when the decoded content is non-empty and fully written; otherwise the result
        // stays ERROR_OPTION.
        result_download_documento_pw = f.getAbsolutePath();
      }
      bais.close();
      
      frame.dispose();
    }
    catch(Throwable e)
    {
      e.printStackTrace();
    }
  }
  
  /**
   * Chooses the credential for the TLS client key, finds the PKCS#11 library and optionally
   * confirms the fiscal code with the user. On first use it builds ssl_socket_factory on a
   * SunPKCS11 key store that asks PasswordRetriever for the PIN.
   */
  private void initSSLSocket(String cf_risorsa)
  {
    try
    {
      credential = null;
      String card_library_path = null;

      ICredentials credentials = PKNet.GetCredentials();
      // The card library path comes from SelrarexCredentials only when a token is present. The
      // WE.properties value, if set, overrides it below.
      if(credentials.isTokenPresent() && (credentials instanceof SelrarexCredentials))
        card_library_path = ((SelrarexCredentials)credentials).getCardLibrary();
      Credential[] credential_list = credentials.getList(null);
      for(int i=0; i < credential_list.length; i++)
      {
        boolean[] key_usage = credential_list[i].getKeyUsage();
        // Unlike the signing flows, which test flag 1, this picks the first credential with the
        // third key-usage flag set, then falls back to the first credential.
        if(key_usage[2] == true)
        {
          credential = credential_list[i];
          break;
        }
      }
      if(credential == null && credential_list.length > 0)
        credential = credential_list[0];
      if(wep.containsKey("SelrarexLibraryPath"))
        card_library_path = wep.getProperty("SelrarexLibraryPath");
      // Without a library the factory cannot be built, so this throws and the catch reports
      // ERROR_1.
      if(card_library_path == null || card_library_path.length() == 0)
        throw new PKNetException(0, "No PKCS#11 driver loaded for card");
      // Both codes lose their spaces and are compared ignoring case, so "abc 12" matches "ABC12".
      // The sentinel "_FALSE_" skips the comparison, while an empty cf_risorsa against a non-empty
      // card code triggers the dialog.
      String cf1 = (cf_risorsa == null || cf_risorsa.length() == 0) ? "" : cf_risorsa.replaceAll(" ", "");
      String cf2 = (credential.getFiscalCode() == null || credential.getFiscalCode().length() == 0) ? "" : credential.getFiscalCode().replaceAll(" ", "");
      if(cf1.equals("_FALSE_") == false && cf1.equalsIgnoreCase(cf2) == false)
        if(JOptionPane.showOptionDialog(null, "Il Codice Fiscale della risorsa selezionata \u00e8 diverso\nda quello registrato nei certificati del dispositivo.\nContinuare comunque con l'operazione?", "Warning", JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE, null, null, JOptionPane.YES_OPTION) != JOptionPane.YES_OPTION)
        {
          // Any answer other than Yes sets CANCEL and returns before the factory exists, and
          // syncPW then skips the whole sync.
          result_pw = "CANCEL";
          return;
        }
      // Once built, the factory serves every later socket in the process, so a changed library
      // path or card takes effect only in a new process.
      if(ssl_socket_factory == null)  //la factory viene creata una sola volta e riutilizzata
      {
        String pkcs11config = "name=Selrarex" + "\n" + "library=" + card_library_path;
        // The "--" prefix tells SunPKCS11.configure that its argument is the configuration text
        // itself (the name line and the library line), not a file name.
        Provider sunpkcs11 = Security.getProvider("SunPKCS11").configure("--" + pkcs11config);
        // The provider named IAIK is removed if installed, and the configured SunPKCS11 is added
        // at the end of the provider list.
        Security.removeProvider("IAIK");
        Security.addProvider(sunpkcs11);
        // CallbackHandlerProtection defers the PIN: when the key store is loaded,
        // PasswordRetriever is asked and returns the PIN from PKNet.
        KeyStore.Builder key_store_builder = KeyStore.Builder.newInstance("PKCS11", sunpkcs11, new KeyStore.CallbackHandlerProtection(new PasswordRetriever()));
        KeyStore.Builder[] builders = new KeyStore.Builder[1];
        builders[0] = key_store_builder;
        ManagerFactoryParameters key_store_builder_parameters = new KeyStoreBuilderParameters(Arrays.asList(builders));
        // NewSunX509 is the key manager algorithm that accepts KeyStoreBuilderParameters, so the
        // key store is built and logged into lazily.
        KeyManagerFactory key_manager_factory = KeyManagerFactory.getInstance("NewSunX509");
        key_manager_factory.init(key_store_builder_parameters);
        SSLContext ssl_context = SSLContext.getInstance("TLS");
        ssl_context.init(   key_manager_factory.getKeyManagers(), 
                            new TrustManager[]{new XTrustManager()}, 
                            null);
        // Replacing the default context also affects any later default SSL use in the process.
        // Servlet calls keep using https_socket_factory from init.
        SSLContext.setDefault(ssl_context);
        ssl_socket_factory = ssl_context.getSocketFactory();
      }
    }
    catch(Throwable e)
    {
      result_pw = "ERROR_1";
      e.printStackTrace();
    }
  }
  
  /**
   * Failures are only printed. The field then keeps the previous socket, already closed, so the
   * next read or write throws into the caller's catch.
   */
  private void openSSLSocket1(URL pda_url)
  {
    try
    {
      ssl_socket_1 = createSSLSocket(pda_url);
    }
    catch(Throwable e)
    {
      e.printStackTrace();
    }
  }
  
  /**
   * The guard makes this harmless to call after the request method has already closed the socket
   * through its reader and writer.
   */
  private void closeSSLSocket1()
  {
    try
    {
      if(ssl_socket_1 != null && ssl_socket_1.isClosed() == false)
        ssl_socket_1.close();
    }
    catch(Throwable e)
    {
      e.printStackTrace();
    }
  }
  
  /**
   * Same as openSSLSocket1, for the profile level.
   */
  private void openSSLSocket2(URL pda_url)
  {
    try
    {
      ssl_socket_2 = createSSLSocket(pda_url);
    }
    catch(Throwable e)
    {
      e.printStackTrace();
    }
  }
  
  /**
   * Same guard as closeSSLSocket1, for the profile socket.
   */
  private void closeSSLSocket2()
  {
    try
    {
      if(ssl_socket_2 != null && ssl_socket_2.isClosed() == false)
        ssl_socket_2.close();
    }
    catch(Throwable e)
    {
      e.printStackTrace();
    }
  }
  
  /**
   * Opens the parties-level socket, which wsProfiloFascicoloSIECIC opens and closes around each
   * wsElencoPartiSIECIC call.
   */
  private void openSSLSocket3(URL pda_url)
  {
    try
    {
      ssl_socket_3 = createSSLSocket(pda_url);
    }
    catch(Throwable e)
    {
      e.printStackTrace();
    }
  }
  
  /**
   * Same guard as closeSSLSocket1, for the parties socket.
   */
  private void closeSSLSocket3()
  {
    try
    {
      if(ssl_socket_3 != null && ssl_socket_3.isClosed() == false)
        ssl_socket_3.close();
    }
    catch(Throwable e)
    {
      e.printStackTrace();
    }
  }
  
  /**
   * Builds a fresh URL on every call. A malformed base URL throws here, and the calling method
   * reports its own error.
   */
  private URL getDocumentBase() throws MalformedURLException
  {
    return new URL(apache_tomcat_url);
  }
  
  /**
   * Connects to the host and port of pda_url with the card-backed factory. Setting the endpoint
   * identification algorithm to HTTPS makes the handshake check the server certificate's name
   * against that host. The handshake starts on the first read or write.
   */
  private SSLSocket createSSLSocket(URL pda_url) throws IOException
  {
    SSLSocket ssl_socket = (SSLSocket)ssl_socket_factory.createSocket(pda_url.getHost(), pda_url.getPort());
    SSLParameters ssl_parameters = ssl_socket.getSSLParameters();
    ssl_parameters.setEndpointIdentificationAlgorithm("HTTPS");
    ssl_socket.setSSLParameters(ssl_parameters);
    return ssl_socket;
  }
  
  /**
   * Answers the key store's callbacks: messages go to stdout, a name is read from stdin, and a
   * password comes from PKNet.getPIN instead of the console. Any other callback type is rejected.
   */
  private static class PasswordRetriever implements CallbackHandler
  {
    public void handle(Callback[] callbacks) throws IOException, UnsupportedCallbackException
    {
      for(int i=0; i < callbacks.length; i++)
      {
        if(callbacks[i] instanceof TextOutputCallback)
        {
          TextOutputCallback toc = (TextOutputCallback)callbacks[i];
          switch(toc.getMessageType())
          {
            case TextOutputCallback.INFORMATION:
              System.out.println(toc.getMessage());
              break;
            case TextOutputCallback.WARNING:
              System.out.println("WARNING: " + toc.getMessage());
              break;
            case TextOutputCallback.ERROR:
              System.out.println("ERROR: "+toc.getMessage());
              break;
            default:
              // A message type other than the three standard ones aborts the login with an
              // IOException.
              throw new IOException("Unsupported message type: " + toc.getMessageType());
          }
        }
        else if(callbacks[i] instanceof NameCallback)
        {
          NameCallback nc = (NameCallback)callbacks[i];
          System.out.print(nc.getPrompt());
          System.out.flush();
          // A fresh reader on System.in for each name callback reads one line as the user name.
          nc.setName((new BufferedReader(new InputStreamReader(System.in))).readLine());
        }
        else if(callbacks[i] instanceof PasswordCallback)
        {
          PasswordCallback pc = (PasswordCallback)callbacks[i];
          System.out.print(pc.getPrompt());
          System.out.flush();
          pc.setPassword(readPassword(System.in));
        }
        else
          throw new UnsupportedCallbackException(callbacks[i], "Unrecognized callback");
      }
    }

    /**
     * The stream argument is not read; the PIN comes from PKNet.getPIN. A PKNetException becomes
     * an IOException wrapping its cause, which fails the key store login.
     */
    private char[] readPassword(InputStream in) throws IOException
    {
      String pin;
      try
      {
        pin = PKNet.getPIN();
      }
      catch(PKNetException e)
      {
        e.printStackTrace();
        throw new IOException(e.getCause());
      }
      return pin.toCharArray();
    }
  }
  
  /**
   * Returns null from every method, so the TLS context built in init never presents a client
   * certificate.
   */
  private static class XKeyManager implements X509KeyManager  
  {
    public String chooseClientAlias(String[] key_types, Principal[] issuers, Socket socket)
    {
      return null;
    }
    
    public String chooseServerAlias(String key_type, Principal[] issuers, Socket socket)
    {
      return null;
    }
    
    public X509Certificate[] getCertificateChain(String alias)
    {
      return null;
    }
    
    public String[] getClientAliases(String key_type, Principal[] issuers)
    {
      return null;
    }
    
    public PrivateKey getPrivateKey(String alias)
    {
      return null;  
    }
    
    public String[] getServerAliases(String key_type, Principal[] issuers)
    {
      return null;
    }
  }
  
  /**
   * Delegates every check to the first X509TrustManager of the default TrustManagerFactory, which,
   * initialized with a null KeyStore, uses the JDK default trust store. Construction fails with
   * GeneralSecurityException if no such manager exists.
   */
  private static class XTrustManager implements X509TrustManager  
  {
    private final X509TrustManager default_trust_manager;
    
    public XTrustManager() throws GeneralSecurityException
    {
      TrustManagerFactory trust_manager_factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
      trust_manager_factory.init((KeyStore)null);
      X509TrustManager x509_trust_manager = null;
      TrustManager[] trust_managers = trust_manager_factory.getTrustManagers();
      for(int i=0; i < trust_managers.length; i++)
      {
        if(trust_managers[i] instanceof X509TrustManager)
        {
          x509_trust_manager = (X509TrustManager)trust_managers[i];
          break;
        }
      }
      if(x509_trust_manager == null)
        throw new GeneralSecurityException("No X509TrustManager available");
      default_trust_manager = x509_trust_manager;
    }
    
    public void checkClientTrusted(X509Certificate[] chain, String auth_type) throws CertificateException
    {
      default_trust_manager.checkClientTrusted(chain, auth_type);
    }
    
    public void checkServerTrusted(X509Certificate[] chain, String auth_type) throws CertificateException
    {
      default_trust_manager.checkServerTrusted(chain, auth_type);
    }
    
    public X509Certificate[] getAcceptedIssuers()
    {
      return default_trust_manager.getAcceptedIssuers();
    }
  }
  
  /**
   * HttpsURLConnection consults this only after its own host name match has failed; answering
   * false keeps that failure.
   */
  private static class XHostnameVerifier implements HostnameVerifier  
  {
    public boolean verify(String hostname, SSLSession session)
    {
       return false;  //il nome host viene verificato dalla piattaforma; nessuna deroga se non corrisponde
    }
  }
  
  /**
   * Closes sockets 1 and 2 if the object is ever collected. main ends with System.exit, so in
   * practice the request methods and their close calls are what release sockets.
   */
  protected void finalize()
  {
    closeSSLSocket1();
    closeSSLSocket2();
  }
}
