// Stand-in for the WE web application the client program talks to (<base URL>/WE/...), on the JDK's HTTP server.
// Usage: java westub.WeServer <port> <folder> <JSESSIONID>
// /WE/servlet/* need the cookie JSESSIONID=<JSESSIONID>. DownloadServlet sends <folder>/<document_path>;
// UploadServlet stores the body there; PCTServlet stores the zipped message as <folder>/PCT/<id_pratica>_<id_documento>/Atto.zip
// (its headers beside it in headers.properties) and answers "200"; the nine sync servlets store what is forwarded as
// <folder>/PW/<id_risorsa>/<servlet>_<archivio>_<n>.xml. /WE/pknetj.gif.p7m is sent only if <folder> holds one.
package westub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.ZipInputStream;

public class WeServer {
  static final List<String> SYNC = Arrays.asList("RicercaAgendaSICIDServlet", "RicercaAgendaSIECICServlet", "RicercaAgendaSIGPServlet",
      "RicercaScadenzeSICIDServlet", "RicercaScadenzeSIECICServlet", "RicercaScadenzeSIGPServlet",
      "ProfiloFascicoloSICIDServlet", "ProfiloFascicoloSIECICServlet", "ProfiloFascicoloSIGPServlet");
  static Path root;
  static String session;
  static final AtomicInteger seq = new AtomicInteger();

  public static void main(String[] args) throws IOException {
    root = Path.of(args[1]).toAbsolutePath().normalize();
    session = args[2];
    HttpServer server = HttpServer.create(new InetSocketAddress(Integer.parseInt(args[0])), 0);
    server.createContext("/WE/", WeServer::handle);
    server.start();
    System.out.println("WE stand-in on port " + args[0] + " serving " + root);
  }

  static void handle(HttpExchange x) throws IOException {
    try (x) {
      String path = x.getRequestURI().getPath();
      byte[] body = x.getRequestBody().readAllBytes();
      if (path.equals("/WE/pknetj.gif.p7m")) {
        Path f = root.resolve("pknetj.gif.p7m");
        send(x, Files.isRegularFile(f) ? 200 : 404, Files.isRegularFile(f) ? Files.readAllBytes(f) : new byte[0]);
        return;
      }
      if (!path.startsWith("/WE/servlet/")) { send(x, 404, new byte[0]); return; }
      String cookie = x.getRequestHeaders().getFirst("Cookie");
      if (cookie == null || !Arrays.asList(cookie.split(";\\s*")).contains("JSESSIONID=" + session)) { send(x, 403, new byte[0]); return; }
      String servlet = path.substring("/WE/servlet/".length());
      if (servlet.equals("DownloadServlet")) {
        Path f = file(x, "document_path");
        if (f == null || !Files.isRegularFile(f)) send(x, 404, new byte[0]);
        else send(x, 200, Files.readAllBytes(f));
      } else if (servlet.equals("UploadServlet")) {
        Path f = file(x, "document_path");
        if (f == null) { send(x, 400, new byte[0]); return; }
        Files.createDirectories(f.getParent());
        Files.write(f, body);
        send(x, 200, new byte[0]);
      } else if (servlet.equals("PCTServlet")) {
        Properties p = new Properties();
        for (String h : new String[]{"id_pratica", "id_documento", "ug_code", "pec_risorsa", "action"})
          p.setProperty(h, header(x, h));
        boolean zip;
        try (ZipInputStream z = new ZipInputStream(new java.io.ByteArrayInputStream(body))) { zip = z.getNextEntry() != null; }
        Path d = root.resolve("PCT").resolve(Integer.parseInt(p.getProperty("id_pratica")) + "_" + Integer.parseInt(p.getProperty("id_documento")));
        if (zip) {
          Files.createDirectories(d);
          Files.write(d.resolve("Atto.zip"), body);
          try (OutputStream o = new FileOutputStream(d.resolve("headers.properties").toFile())) { p.store(o, null); }
        }
        send(x, 200, ((zip ? "200" : "400") + "\n").getBytes(StandardCharsets.UTF_8));
      } else if (SYNC.contains(servlet)) {
        String archivio = header(x, "archivio");
        Path d = root.resolve("PW").resolve(Integer.toString(Integer.parseInt(header(x, "id_risorsa"))));
        Files.createDirectories(d);
        Files.write(d.resolve(servlet + "_" + archivio.replaceAll("[^A-Za-z0-9-]", "") + "_" + seq.incrementAndGet() + ".xml"), body);
        send(x, 200, new byte[0]);
      } else send(x, 404, new byte[0]);
    } catch (RuntimeException e) {
      e.printStackTrace();
      send(x, 400, new byte[0]);
    }
  }

  static String header(HttpExchange x, String name) {
    String v = x.getRequestHeaders().getFirst(name);
    return v == null ? "" : URLDecoder.decode(v, StandardCharsets.UTF_8);
  }

  // the file a document_path header names, inside the served folder (null if it points outside)
  static Path file(HttpExchange x, String name) {
    String v = header(x, name).replaceFirst("^/+", "");
    Path f = root.resolve(v).normalize();
    return v.isEmpty() || !f.startsWith(root) ? null : f;
  }

  static void send(HttpExchange x, int status, byte[] b) throws IOException {
    x.sendResponseHeaders(status, b.length == 0 ? -1 : b.length);
    try (OutputStream o = x.getResponseBody()) { o.write(b); }
  }
}
