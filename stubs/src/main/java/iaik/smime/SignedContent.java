// Small replacement for the unavailable vendor class, backed by BouncyCastle.
package iaik.smime;

import java.io.IOException;
import java.io.InputStream;

import iaik.cms.CMSException;
import iaik.cms.SignedData;
import iaik.cms.SignerInfo;

/** Signed S/MIME content (application/pkcs7-mime, signed-data), read from its DER/BER body. */
public class SignedContent {

  private final SignedData signedData;

  public SignedContent(InputStream body) throws IOException, CMSException {
    signedData = new SignedData(body);
  }

  public SignerInfo[] getSignerInfos() {
    return signedData.getSignerInfos();
  }
}
