// Small replacement for the unavailable vendor class, backed by the JDK.
package iaik.tsa.time;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

/** The time source of the TSA: the system clock. */
public class TimeManager {

  /** @return the current time as GeneralizedTime text (UTC) */
  public String getGMTZuluTime() throws TsaTimeNotAvailableException {
    SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss'Z'");
    format.setTimeZone(TimeZone.getTimeZone("UTC"));
    return format.format(new Date());
  }
}
