// Small replacement for the unavailable vendor class, backed by the JDK.
package iaik.tsa;

/** Created once when the time-stamp classes load; holds nothing. */
public class Reminder {
}
