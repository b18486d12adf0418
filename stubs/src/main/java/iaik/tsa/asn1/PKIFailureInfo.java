// Small replacement for the unavailable vendor class, backed by BouncyCastle.
package iaik.tsa.asn1;

import static org.bouncycastle.asn1.cmp.PKIFailureInfo.*;

/** The RFC 3161 failure reason, given by its name (badAlg, badRequest, ...); an unknown name sets none. */
public class PKIFailureInfo {

  final int bits;

  public PKIFailureInfo(String name) {
    bits = switch (name) {
      case "badAlg" -> badAlg;
      case "badRequest" -> badRequest;
      case "badDataFormat" -> badDataFormat;
      case "timeNotAvailable" -> timeNotAvailable;
      case "unacceptedPolicy" -> unacceptedPolicy;
      case "unacceptedExtension" -> unacceptedExtension;
      case "addInfoNotAvailable" -> addInfoNotAvailable;
      case "systemFailure" -> systemFailure;
      default -> 0;
    };
  }
}
