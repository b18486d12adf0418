// Small replacement for the unavailable vendor class, backed by BouncyCastle.
package iaik.cms;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.security.NoSuchAlgorithmException;

import iaik.asn1.ObjectID;

/** Collects the content written to it; close() signs it and writes the SignedData to the wrapped stream. */
public class SignedDataOutputStream extends OutputStream {

  private final OutputStream out;
  private final SignedDataStream signedData;
  private final ByteArrayOutputStream content = new ByteArrayOutputStream();

  public SignedDataOutputStream(OutputStream out, ObjectID contentType, int mode) {
    this.out = out;
    this.signedData = new SignedDataStream(null, contentType, mode);
  }

  public void addSignerInfo(SignerInfo signerInfo) throws NoSuchAlgorithmException {
    signedData.addSignerInfo(signerInfo);
  }

  /** @return the provider hashing and signing for the given stream: always the default one here */
  static SecurityProvider securityProviderOf(SignedDataOutputStream os) {
    return SecurityProvider.getSecurityProvider();
  }

  public void write(int b) {
    content.write(b);
  }

  public void write(byte[] b, int off, int len) {
    content.write(b, off, len);
  }

  public void close() throws IOException {
    signedData.content = new ByteArrayInputStream(content.toByteArray());
    try {
      signedData.writeTo(out);
    } catch (CMSException e) {
      throw new IOException(e.getMessage(), e);
    }
    out.close();
  }
}
