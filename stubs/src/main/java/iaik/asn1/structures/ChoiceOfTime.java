// Small replacement for the unavailable vendor class, backed by BouncyCastle/JDK.
package iaik.asn1.structures;

import java.io.IOException;
import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import org.bouncycastle.asn1.ASN1GeneralizedTime;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1UTCTime;
import org.bouncycastle.asn1.DERGeneralizedTime;
import org.bouncycastle.asn1.DERUTCTime;

import iaik.asn1.ASN;
import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.DerCoder;

/** Time ::= CHOICE { UTCTime, GeneralizedTime }, kept to whole seconds as DER carries them. */
public class ChoiceOfTime {

  private Date date;
  private ASN type;

  /**
   * @param date the time
   * @param utcUntil2049 if true, UTCTime is used for the years 1950 to 2049 and GeneralizedTime
   *        otherwise (RFC 5280/5652 rule); if false, GeneralizedTime is always used
   */
  public ChoiceOfTime(Date date, boolean utcUntil2049) {
    this(date, utcUntil2049 && inUtcRange(date) ? ASN.UTCTime : ASN.GeneralizedTime);
  }

  public ChoiceOfTime(Date date, ASN type) {
    if (type != ASN.UTCTime && type != ASN.GeneralizedTime) {
      throw new IllegalArgumentException("not a time type: " + type);
    }
    this.date = new Date(date.getTime() / 1000 * 1000);
    this.type = type;
  }

  public ChoiceOfTime(ASN1Object obj) throws CodingException {
    try {
      ASN1Primitive p = ASN1Primitive.fromByteArray(DerCoder.encode(obj));
      if (p instanceof ASN1UTCTime) {
        date = ((ASN1UTCTime) p).getAdjustedDate();
        type = ASN.UTCTime;
      } else if (p instanceof ASN1GeneralizedTime) {
        date = ((ASN1GeneralizedTime) p).getDate();
        type = ASN.GeneralizedTime;
      } else {
        throw new CodingException("not a time: " + obj);
      }
    } catch (IOException | ParseException | IllegalArgumentException e) {
      throw new CodingException("cannot decode time: " + e.getMessage(), e);
    }
  }

  /** @return the time */
  public Date getDate() {
    return date;
  }

  public ASN1Object toASN1Object() throws CodingException {
    ASN1Primitive p = (type == ASN.UTCTime) ? new DERUTCTime(date) : new DERGeneralizedTime(date);
    try {
      return DerCoder.decode(p.getEncoded());
    } catch (IOException e) {
      throw new CodingException("cannot encode time: " + e.getMessage(), e);
    }
  }

  public String toString() {
    return date.toString();
  }

  private static boolean inUtcRange(Date date) {
    Calendar c = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
    c.setTime(date);
    int year = c.get(Calendar.YEAR);
    return year >= 1950 && year < 2050;
  }
}
