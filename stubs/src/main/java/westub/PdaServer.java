// Stand-in for the PDA SOAP service (pda_url/pda/pycons/<GL>/JPW_SICID|JPW_SIECIC|JPW_SIGP) over TLS with client-certificate auth.
// Usage: java westub.PdaServer <port> <folder> <client CA.pem> <trust out.p12> [host]
// It makes a key and certificate for [host] (default localhost) and writes the certificate to <trust out.p12> (password
// changeit) for the client's -Djavax.net.ssl.trustStore; clients must present a certificate issued by <client CA.pem>.
// execute requests are answered with the rows in <folder>/<archivio>/<name>[_<registro|filtroScadenza|numero|anno|idDfa>...].xml
// (none: no rows); estraiProfiloDocumento and downloadDocumento/downloadAtto with the one file in <folder>/doc/<idDoc>/.
package westub;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.List;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManagerFactory;
import javax.xml.parsers.DocumentBuilderFactory;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class PdaServer {
  static final String ENV = "<SOAP-ENV:Envelope xmlns:SOAP-ENV='http://schemas.xmlsoap.org/soap/envelope/'><SOAP-ENV:Body>";
  static final String END = "</SOAP-ENV:Body></SOAP-ENV:Envelope>";
  static final List<String> KEYS = Arrays.asList("registro", "filtroScadenza", "numero", "anno", "idDfa");
  static File root;

  public static void main(String[] args) throws Exception {
    root = new File(args[1]);
    String host = args.length > 4 ? args[4] : "localhost";
    char[] pw = "changeit".toCharArray();
    KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
    g.initialize(2048);
    KeyPair kp = g.generateKeyPair();
    X500Name name = new X500Name("CN=" + host);
    long now = System.currentTimeMillis();
    JcaX509v3CertificateBuilder b = new JcaX509v3CertificateBuilder(name, BigInteger.valueOf(now), new Date(now - 3600000L),
        new Date(now + 365 * 86400000L), name, kp.getPublic());
    b.addExtension(Extension.subjectAlternativeName, false, new GeneralNames(new GeneralName(
        host.matches("[0-9.]+|.*:.*") ? GeneralName.iPAddress : GeneralName.dNSName, host)));
    X509Certificate cert = new JcaX509CertificateConverter().getCertificate(b.build(new JcaContentSignerBuilder("SHA256withRSA").build(kp.getPrivate())));
    KeyStore ks = KeyStore.getInstance("PKCS12");
    ks.load(null, null);
    ks.setKeyEntry("pda", kp.getPrivate(), pw, new Certificate[]{cert});
    KeyStore ts = KeyStore.getInstance("PKCS12");
    ts.load(null, null);
    ts.setCertificateEntry("pda", cert);
    try (FileOutputStream o = new FileOutputStream(args[3])) { ts.store(o, pw); }
    ts = KeyStore.getInstance("PKCS12");
    ts.load(null, null);
    try (InputStream in = new FileInputStream(args[2])) {
      for (Certificate c : CertificateFactory.getInstance("X.509").generateCertificates(in))
        ts.setCertificateEntry("ca" + ts.size(), c);
    }
    KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");
    kmf.init(ks, pw);
    TrustManagerFactory tmf = TrustManagerFactory.getInstance("PKIX");
    tmf.init(ts);
    SSLContext ctx = SSLContext.getInstance("TLS");
    ctx.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
    SSLServerSocket server = (SSLServerSocket) ctx.getServerSocketFactory().createServerSocket(Integer.parseInt(args[0]));
    server.setNeedClientAuth(true);
    System.out.println("PDA stand-in on port " + args[0] + " for " + host + ", data in " + root);
    while (true) {
      SSLSocket s = (SSLSocket) server.accept();
      new Thread(() -> serve(s)).start();
    }
  }

  static void serve(SSLSocket s) {
    try (s) {
      InputStream in = s.getInputStream();
      String[] request = readLine(in).split(" ");
      int length = 0;
      for (String h = readLine(in); !h.isEmpty(); h = readLine(in))
        if (h.toLowerCase().startsWith("content-length:")) length = Integer.parseInt(h.substring(15).trim());
      byte[] body = in.readNBytes(length);
      String reply;
      try {
        if (!request[0].equals("POST") || !URI.create(request[1]).getPath().startsWith("/pda/pycons/"))
          throw new IllegalArgumentException("no service at " + request[1]);
        reply = answer(body);
      } catch (Exception e) {
        reply = "HTTP/1.0 500 Internal Server Error\r\nContent-Type: text/xml; charset=utf-8\r\n\r\n" + ENV
            + "<SOAP-ENV:Fault><faultcode>SOAP-ENV:Client</faultcode><faultstring>" + e.toString().replace("&", "&amp;").replace("<", "&lt;") + "</faultstring></SOAP-ENV:Fault>" + END + "\r\n";
      }
      s.getOutputStream().write(reply.getBytes(StandardCharsets.UTF_8));
      s.getOutputStream().flush();
      System.out.println(s.getSession().getPeerPrincipal() + " " + request[1] + " -> " + reply.substring(0, reply.indexOf('\r')));
    } catch (Exception e) {
      System.out.println("refused: " + e);
    }
  }

  static String answer(byte[] body) throws Exception {
    DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
    f.setNamespaceAware(true);
    Document d = f.newDocumentBuilder().parse(new ByteArrayInputStream(body));
    Element op = (Element) d.getElementsByTagNameNS("http://schemas.xmlsoap.org/soap/envelope/", "Body").item(0).getFirstChild();
    String ok = "HTTP/1.0 200 OK\r\nContent-Type: text/xml; charset=utf-8\r\n\r\n" + ENV;
    String response = "<ns:" + op.getLocalName() + "Response xmlns:ns='" + op.getNamespaceURI() + "'>";
    String responseEnd = "</ns:" + op.getLocalName() + "Response>" + END + "\r\n";
    if (op.getLocalName().equals("execute")) {
      String file = text(op, "name");
      NodeList values = op.getElementsByTagNameNS("*", "value");
      for (int i = 0; i < values.getLength(); i++)
        if (KEYS.contains(((Element) values.item(i)).getAttribute("name")))
          file += "_" + values.item(i).getTextContent();
      File rows = new File(new File(root, clean(op.getNamespaceURI().replaceFirst("^urn:", ""))), clean(file) + ".xml");
      String content = rows.isFile() ? new String(Files.readAllBytes(rows.toPath()), StandardCharsets.UTF_8).replaceAll(">\\s+<", "><").trim() : "";
      return ok + response + "<return>" + content + "</return>" + responseEnd;
    }
    String id = text(op, op.getLocalName().equals("downloadAtto") ? "idrepeatto" : "idDoc");
    File[] docs = new File(root, "doc/" + clean(id)).listFiles(File::isFile);
    if (docs == null || docs.length == 0)
      throw new IllegalArgumentException("no document " + id);
    if (op.getLocalName().equals("estraiProfiloDocumento"))
      return ok + response + "<return><nomeFileOriginale>" + docs[0].getName() + "</nomeFileOriginale><dimensioneFile>"
          + docs[0].length() + "</dimensioneFile></return>" + responseEnd;
    if (!op.getLocalName().startsWith("download"))
      throw new IllegalArgumentException("unknown operation " + op.getLocalName());
    return "HTTP/1.0 200 OK\r\nContent-Type: multipart/related; type=\"text/xml\"; boundary=\"pda-part\"\r\n\r\n"
        + "--pda-part\r\nContent-Type: text/xml; charset=utf-8\r\n\r\n" + ENV + response + "<return href='cid:document'/>" + responseEnd
        + "--pda-part\r\nContent-Type: application/octet-stream\r\nContent-Transfer-Encoding: base64\r\nContent-ID: <document>\r\n\r\n"
        + Base64.getMimeEncoder().encodeToString(Files.readAllBytes(docs[0].toPath())) + "\r\n--pda-part--\r\n";
  }

  static String text(Element op, String name) {
    return op.getElementsByTagNameNS("*", name).item(0).getTextContent();
  }

  static String clean(String s) {
    return s.replaceAll("[^A-Za-z0-9_.-]", "").replace("..", "");
  }

  static String readLine(InputStream in) throws IOException {
    ByteArrayOutputStream b = new ByteArrayOutputStream();
    for (int c = in.read(); c != -1 && c != '\n'; c = in.read())
      if (c != '\r') b.write(c);
    return b.toString(StandardCharsets.UTF_8);
  }
}
