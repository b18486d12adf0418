// Small replacement for the unavailable vendor class, backed by the JDK.
package iaik.xml.crypto.xades.timestamp;

/** A time-stamp token carried by a XAdES time-stamp property. */
public interface TimeStampToken {
}
