package elwe.air;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.zip.ZipInputStream;

import com.elbedex.pknet.PKNet;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import westub.WeServer;

// The jobs that run without the token, driven as Java24.main drives them, against the WE stand-in.
public class Java24Test
{
  static Path served;
  static String url;
  Path home;
  String oldHome;
  PrintStream oldOut;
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

  @Test
  public void signDocumentIsRefusedWithoutLicence() throws Exception
  {
    Path in = Files.write(home.resolve("in.txt"), "to sign".getBytes());
    Java24 j = start("signDocument");
    assertFalse(PKNet.isInitialized());
    j.sign(in.toString(), null);
    assertEquals("ERROR_OPTION", j.result_pknet);
    assertTrue(out.toString().contains("signDocument=ERROR_OPTION"));
    assertFalse(Files.exists(home.resolve("in.txt.p7m")));
  }
}
