/*
 * Starts the stub web server on a free port over a temp directory holding one file, registers a
 * JSESSIONID cookie matching the session id given to the server, and points user.home at a second
 * temp directory. It then drives Applet24 as a browser would: a stub with a page under /WE/ as its
 * base, then init, then download. The saved file must sit in WE under that home with the served
 * bytes. The finally block restores the process-wide cookie handler and user.home and clears any
 * security manager, so later tests start clean.
 */
package elwe.applet;

import static org.junit.Assert.*;

import java.applet.AppletContext;
import java.applet.AppletStub;
import java.io.File;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.HttpCookie;
import java.net.ServerSocket;
import java.net.URI;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.Test;

import westub.WeServer;

// Plays the browser: an AppletStub with the document base and the session cookie, init, then one job.
public class Applet24Test
{
  @Test
  public void hostedDownloadDocumentSavesTheFile() throws Exception
  {
    Path served = Files.createTempDirectory("we"), home = Files.createTempDirectory("home");
    Files.write(served.resolve("doc.pdf"), "contents".getBytes());
    int port;
    // Binding port 0 asks the OS for a free port; the socket is closed at once so WeServer can
    // bind that number.
    try (ServerSocket s = new ServerSocket(0)) { port = s.getLocalPort(); }
    WeServer.main(new String[]{"" + port, served.toString(), "S2"});
    URL base = new URL("http://localhost:" + port + "/WE/page.html");
    CookieManager cookies = new CookieManager();
    HttpCookie c = new HttpCookie("JSESSIONID", "S2");
    c.setPath("/");
    // Version 0 makes CookieManager send it as a plain JSESSIONID=S2 header.
    c.setVersion(0);
    cookies.getCookieStore().add(new URI("http://localhost:" + port + "/"), c);
    CookieHandler oldCookies = CookieHandler.getDefault();
    // setProperty returns the previous value, kept so the finally block can put it back.
    String oldHome = System.setProperty("user.home", home.toString());
    CookieHandler.setDefault(cookies);
    try
    {
      Applet24 applet = new Applet24();
      applet.setStub(new AppletStub()
      {
        public boolean isActive() { return true; }
        public URL getDocumentBase() { return base; }
        public URL getCodeBase() { return base; }
        public String getParameter(String name) { return null; }
        public AppletContext getAppletContext() { return null; }
        public void appletResize(int width, int height) { }
      });
      applet.init();
      applet.download("/doc.pdf", true);
      // Applet24 reports where it saved the file as a path string in result_download.
      File f = new File(applet.result_download);
      assertEquals(home.resolve("WE").toFile(), f.getParentFile());
      assertEquals("contents", Files.readString(f.toPath()));
    }
    finally
    {
      if (System.getSecurityManager() != null) System.setSecurityManager(null);
      CookieHandler.setDefault(oldCookies);
      System.setProperty("user.home", oldHome);
    }
  }
}
