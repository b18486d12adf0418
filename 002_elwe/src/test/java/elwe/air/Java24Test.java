package elwe.air;

import static org.junit.Assert.*;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.function.Consumer;
import java.util.zip.ZipInputStream;

import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JPasswordField;
import javax.swing.SwingUtilities;

import com.elbedex.pknet.Envelope;
import com.elbedex.pknet.PKNet;
import com.elbedex.pknet.VerifyInfo;

import org.junit.After;
import org.junit.Assume;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import westub.PdaServer;
import westub.WeServer;

// The jobs driven as Java24.main drives them, against the WE and PDA stand-ins and the SoftHSM2 token.
public class Java24Test
{
  static Path served;
  static String url;
  Path home;
  String oldHome;
  PrintStream oldOut;
  Thread pin;
  ByteArrayOutputStream out = new ByteArrayOutputStream();

  @BeforeClass
  public static void startServer() throws Exception
  {
    served = Files.createTempDirectory("we");
    int port;
    try (ServerSocket s = new ServerSocket(0)) { port = s.getLocalPort(); }
    WeServer.main(new String[]{"" + port, served.toString(), "S1"});
    url = "http://localhost:" + port;
  }

  @Before
  public void setUp() throws Exception
  {
    home = Files.createTempDirectory("home");
    oldHome = System.setProperty("user.home", home.toString());
    oldOut = System.out;
    System.setOut(new PrintStream(out, true));
  }

  @After
  public void tearDown()
  {
    if (pin != null)
      pin.interrupt();
    System.setOut(oldOut);
    System.setProperty("user.home", oldHome);
  }

  Java24 start(String method)
  {
    Java24 j = new Java24();
    j.init(url, "S1", method);
    return j;
  }

  @Test
  public void downloadDocumentSavesTheServedFile() throws Exception
  {
    Files.write(served.resolve("doc.pdf"), "contents".getBytes());
    Java24 j = start("downloadDocument");
    j.download("/doc.pdf", true);
    File f = new File(j.result_download);
    assertEquals(home.resolve("WE").toFile(), f.getParentFile());
    assertTrue(f.getName().matches("doc_\\d+\\.pdf"));
    assertEquals("contents", Files.readString(f.toPath()));
    assertTrue(out.toString().contains("downloadDocument=" + f.getAbsolutePath()));
  }

  @Test
  public void downloadDocumentOfMissingFileReportsError()
  {
    Java24 j = start("downloadDocument");
    j.download("/missing.pdf", true);
    assertEquals("ERROR_OPTION", j.result_download);
  }

  @Test
  public void uploadDocumentStoresItOnTheServer() throws Exception
  {
    Path local = Files.write(home.resolve("local.txt"), "uploaded".getBytes());
    Java24 j = start("uploadDocument");
    j.upload("N", local.toString(), "/up/a.txt");
    assertEquals(local.toString(), j.result_upload);
    assertEquals("uploaded", Files.readString(served.resolve("up/a.txt")));
    assertTrue(out.toString().contains("uploadDocument=" + local));
  }

  @Test
  public void bustaPCTSendsTheZippedMessage() throws Exception
  {
    Path d = Files.createDirectories(home.resolve("WE/PCT/7"));
    Files.write(d.resolve("atto.pdf.p7m"), "signed".getBytes());
    Java24 j = start("bustaPCT");
    j.create(7, 3, "ATTO|:|atto.pdf.p7m".split("<:>"), "1", "a@pec.it", "SEND");
    assertEquals("OK_0", j.result_pct2);
    assertTrue(out.toString().contains("bustaPCT=OK_0"));
    try (ZipInputStream z = new ZipInputStream(Files.newInputStream(served.resolve("PCT/7_3/Atto.zip"))))
    {
      assertEquals("Atto.msg", z.getNextEntry().getName());
      String msg = new String(z.readAllBytes());
      assertTrue(msg.contains("<Atto Nome=\"atto.pdf.p7m\"") && msg.contains("signed"));
    }
  }

  // the index declares UTF-8 and is so encoded, whatever the platform's default charset
  @Test
  public void bustaPCTIndexIsUtf8UnderAnotherDefaultCharset() throws Exception
  {
    Files.createDirectories(home.resolve("WE/PCT/8"));
    // the shell writes the name's UTF-8 bytes (o grave), which the child reads in a UTF-8 locale
    ProcessBuilder run = new ProcessBuilder("sh", "-c", "exec \"$@\" 'ATTO|:|att'$(printf '\\303\\262')'.pdf.p7m' 1 a@pec.it SAVE",
        "sh", Path.of(System.getProperty("java.home"), "bin", "java").toString(), "-Dfile.encoding=ISO-8859-1",
        "-Duser.home=" + home, "-cp", System.getProperty("java.class.path"), "elwe.air.Java24", url, "S1", "bustaPCT", "8", "1");
    run.environment().put("LC_ALL", "C.UTF-8");
    assertEquals(0, run.inheritIO().start().waitFor());
    try (ZipInputStream z = new ZipInputStream(Files.newInputStream(served.resolve("PCT/8_1/Atto.zip"))))
    {
      z.getNextEntry();
      MimeMultipart parts = (MimeMultipart) new MimeMessage(null, z).getContent();
      assertTrue(new String(parts.getBodyPart("IndiceBusta.xml").getInputStream().readAllBytes(), "UTF-8")
          .contains("<Atto Nome=\"att\u00f2.pdf.p7m\""));
    }
  }

  @Test
  public void removeDocumentDeletesTheFile() throws Exception
  {
    Path f = Files.write(home.resolve("old.pdf"), "x".getBytes());
    start("removeDocument").remove(f.toString());
    assertFalse(Files.exists(f));
  }

  // openDocument: the desktop's opener (xdg-open on Linux, on the PATH the build gives the tests) is handed the file
  @Test
  public void openDocumentHandsTheFileToTheDesktop() throws Exception
  {
    Path opened = home.resolve("opened");
    Path opener = Files.createDirectories(Path.of("target/desktop")).resolve("xdg-open");
    Files.writeString(opener, "#!/bin/sh\necho \"$1\" > " + opened + ".new && mv " + opened + ".new " + opened + "\n");
    opener.toFile().setExecutable(true);
    Path f = Files.write(home.resolve("doc.pdf"), "x".getBytes());
    start("openDocument").open(f.toString());
    for (int i = 0; i < 50 && !Files.exists(opened); i++)
      Thread.sleep(100);
    assertEquals(f.toString(), Files.readString(opened).trim());
  }

  // collegaDocument: the user picks a file in the chooser, and its path is the result
  @Test
  public void collegaDocumentReportsTheChosenFile() throws Exception
  {
    File chosen = Files.write(home.resolve("atto.pdf"), "x".getBytes()).toFile();
    Java24 j = start("collegaDocument");
    Thread user = user(JFileChooser.class, fc -> {
      fc.setSelectedFile(chosen);
      fc.approveSelection();
    });
    j.collega();
    user.interrupt();
    assertTrue(out.toString().contains("collegaDocument=" + chosen.getAbsolutePath()));
  }

  static final String MODULE = "/usr/lib/softhsm/libsofthsm2.so";
  static Path tokenDir;

  // Behind the licence check: Java24.init's PKNet.init refuses, keeping SelrarexLibraryPath from ~/WE/WE.properties;
  // the PIN dialog is answered as a user would.
  Java24 startWithToken(String method) throws Exception
  {
    String conf = System.getenv("SOFTHSM2_CONF");
    try { System.loadLibrary("selrarex"); } catch (UnsatisfiedLinkError e) { conf = null; }
    Assume.assumeTrue(conf != null && new File(MODULE).isFile());
    if (tokenDir == null)
    {
      Path dir = Files.createTempDirectory("token");
      assertEquals(0, new ProcessBuilder("sh", "../stubs/token/make-token.sh", dir.toString()).inheritIO().start().waitFor());
      Files.copy(dir.resolve("softhsm2.conf"), Path.of(conf), StandardCopyOption.REPLACE_EXISTING);
      tokenDir = dir;
    }
    Files.write(Files.createDirectories(home.resolve("WE")).resolve("WE.properties"), ("SelrarexLibraryPath=" + MODULE).getBytes());
    // answered once shown: showing resets the pane's value to UNINITIALIZED_VALUE
    pin = user(JOptionPane.class, pane -> {
      if (pane.getValue() == JOptionPane.UNINITIALIZED_VALUE && find(pane, JPasswordField.class) != null)
      {
        find(pane, JPasswordField.class).setText("12345678");
        pane.setValue(JOptionPane.OK_OPTION);
      }
    });
    return start(method);
  }

  // plays the user: acts on the component of the given kind in each showing window, until interrupted
  static <T> Thread user(Class<T> kind, Consumer<T> act)
  {
    Thread user = new Thread(() -> {
      try
      {
        while (true)
        {
          Thread.sleep(200);
          SwingUtilities.invokeAndWait(() -> {
            for (Window w : Window.getWindows())
            {
              T t = w.isShowing() ? find(w, kind) : null;
              if (t != null)
                act.accept(t);
            }
          });
        }
      }
      catch (Exception e) { }
    });
    user.setDaemon(true);
    user.start();
    return user;
  }

  static <T> T find(Container c, Class<T> k)
  {
    for (Component x : c.getComponents())
    {
      T t = k.isInstance(x) ? k.cast(x) : x instanceof Container ? find((Container) x, k) : null;
      if (t != null)
        return t;
    }
    return null;
  }

  // signDocument with the token reachable: refused while the licence check stands; behind it (the state a passed check
  // leaves, set here by test code alone) the .p7m is signed with the token's credential and verifies
  @Test
  public void signDocumentSignsWithTheTokenOnlyBehindTheLicenceCheck() throws Exception
  {
    Path in = Files.write(home.resolve("in.txt"), "to sign".getBytes());
    Java24 j = startWithToken("signDocument");
    assertFalse(PKNet.isInitialized());
    j.sign(in.toString(), null);
    assertEquals("ERROR_OPTION", j.result_pknet);
    assertTrue(out.toString().contains("signDocument=ERROR_OPTION"));
    assertFalse(Files.exists(home.resolve("in.txt.p7m")));

    behindTheLicenceCheck(true);
    try
    {
      j.sign(in.toString(), null);
      Path p7m = home.resolve("in.txt.p7m");
      assertTrue(out.toString().contains("signDocument=" + p7m));
      assertTrue(verify(p7m, "to sign").contains("CN=ROSSI MARIO"));
    }
    finally
    {
      behindTheLicenceCheck(false);
    }
  }

  // signPCT then bustaPCT behind the licence check: the documents marked |F| and the DatiAtto.xml are signed on the token,
  // and the saved Atto.zip carries the signed documents
  @Test
  public void signPCTSignsTheMarkedDocumentsForTheMessage() throws Exception
  {
    Files.write(served.resolve("atto.pdf"), "atto".getBytes());
    Files.write(served.resolve("allegato.pdf"), "allegato".getBytes());
    Java24 j = startWithToken("signPCT");
    behindTheLicenceCheck(true);
    try
    {
      j.download(5, "<DatiAtto/>", "|F|/atto.pdf<:>/allegato.pdf".split("<:>"));
      Path d = home.resolve("WE/PCT/5");
      assertEquals(d.resolve("DatiAtto.xml.p7m") + "|:|" + d.resolve("atto.pdf.p7m") + "|:|" + d.resolve("allegato.pdf"), j.result_pct1);
      assertTrue(out.toString().contains("signPCT=" + j.result_pct1));
      assertTrue(verify(d.resolve("DatiAtto.xml.p7m"), "<DatiAtto/>").contains("CN=ROSSI MARIO"));
      assertTrue(verify(d.resolve("atto.pdf.p7m"), "atto").contains("CN=ROSSI MARIO"));
      assertFalse(Files.exists(d.resolve("atto.pdf")));
    }
    finally
    {
      behindTheLicenceCheck(false);
    }
    j.create(5, 1, "ATTO|:|atto.pdf.p7m<:>DA|:|DatiAtto.xml.p7m<:>ALLEGATO|:|allegato.pdf".split("<:>"), "1", "a@pec.it", "SAVE");
    assertEquals("OK_1", j.result_pct2);
    try (ZipInputStream z = new ZipInputStream(Files.newInputStream(served.resolve("PCT/5_1/Atto.zip"))))
    {
      z.getNextEntry();
      String msg = new String(z.readAllBytes(), "ISO-8859-1");
      assertTrue(msg.contains("<Atto Nome=\"atto.pdf.p7m\"") && msg.contains("allegato") && msg.contains("DatiAtto.xml.p7m"));
    }
  }

  static void behindTheLicenceCheck(boolean passed) throws Exception
  {
    java.lang.reflect.Field initialized = PKNet.class.getDeclaredField("initialized");
    initialized.setAccessible(true);
    initialized.setBoolean(null, passed);
  }

  // the signer's name, once the envelope has verified back to the expected content
  static String verify(Path p7m, String content) throws Exception
  {
    ByteArrayOutputStream data = new ByteArrayOutputStream();
    Envelope envelope = new Envelope();
    envelope.setOption("SignatureVerification", "3");
    VerifyInfo info = envelope.verify(null, Files.newInputStream(p7m), data);
    assertEquals(content, data.toString());
    assertEquals(0, info.getInvalidSignCount());
    return info.getSigner(0).getSubjectDN();
  }

  // The PDA stand-in, trusting the token's CA; the client trusts the stand-in's certificate as the README says.
  static String startPda() throws Exception
  {
    int port;
    try (ServerSocket s = new ServerSocket(0)) { port = s.getLocalPort(); }
    String trust = tokenDir.resolve("pda-trust.p12").toString();
    Thread t = new Thread(() -> {
      try { PdaServer.main(new String[]{"" + port, "../stubs/pda", tokenDir + "/ca.pem", trust}); } catch (Exception e) { }
    });
    t.setDaemon(true);
    t.start();
    while (true)
      try (java.net.Socket s = new java.net.Socket("localhost", port)) { break; } catch (java.io.IOException e) { Thread.sleep(100); }
    java.security.Security.removeProvider("SunPKCS11-Selrarex"); // a job's provider, left by the previous test's job
    System.setProperty("javax.net.ssl.trustStore", trust);
    System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
    return "https://localhost:" + port;
  }

  @Test
  public void downloadDocumentoPWSavesThePdaDocument() throws Exception
  {
    Java24 j = startWithToken("downloadDocumentoPW");
    j.downloadDocumentoPW(startPda(), "0000000001", "CONS-SICC-BE", 1, true);
    File f = home.resolve("WE/atto.txt").toFile();
    assertEquals(f.getAbsolutePath(), j.result_download_documento_pw);
    assertArrayEquals(Files.readAllBytes(Path.of("../stubs/pda/doc/1/atto.txt")), Files.readAllBytes(f.toPath()));
    assertTrue(out.toString().contains("downloadDocumentoPW=" + f.getAbsolutePath()));
  }

  @Test
  public void syncPWForwardsThePdaAnswersToTheServlets() throws Exception
  {
    Java24 j = startWithToken("syncPW");
    j.syncPW(9, "_FALSE_", startPda(), new String[]{"0000000001 10000"}, "01/01/2023", "31/12/2024");
    assertEquals("OK", j.result_pw);
    assertTrue(out.toString().contains("syncPW=OK"));
    String all = "";
    for (File f : served.resolve("PW/9").toFile().listFiles())
      all += f.getName() + ":" + Files.readString(f.toPath()) + "\n";
    for (String stored : new String[]{"RicercaAgenda.*>15<", "RicercaScadenze.*>7<", "ProfiloFascicolo.*>15<"})
      assertTrue(stored, all.matches("(?s).*" + stored.replace(".*", "SICIDServlet_CONS-SICC-BE_\\d+\\.xml:[^\n]*") + ".*"));
  }
}
