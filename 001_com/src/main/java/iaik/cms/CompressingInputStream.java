package iaik.cms;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.Deflater;

/**
 * An input stream that compresses the data read from the underlying
 * stream with a <tt>Deflater</tt>; reading from this stream returns
 * the compressed bytes.
 */
class CompressingInputStream extends FilterInputStream {

    /**
     * For single byte buffer to .read();
     */
    private byte[] singleByte = new byte[1];

    /**
     * If closed returns -1 in .read().
     */
    private boolean closed;

  /**
   * The compressor for this stream.
   */
    private Deflater deflater;

    /**
     * Input buffer for this stream
     */
    private byte[] inputBuffer;


    /**
     * Skips the specified number of bytes of compressed data.
     *
     * @param n the number of bytes to skip
     * @return the actual number of bytes skipped.
     * @exception IOException in case of an i/o error.
     */
    public long skip(final long n) throws IOException {
        if (closed) {
            return 0L;
        }
        long skipped = 0L;
        byte[] scrap = new byte[2048];
        while (skipped < n) {
            long len;

            long remaining = n - skipped;
            len = (remaining < scrap.length) ? remaining : scrap.length;
            len = read(scrap, 0, (int) len);
            if (len == -1L) {
                break;
            }
            skipped += len;
        }
        return skipped;
    }

    /**
     * Fills input buffer with more data to compress.
     *
     * @return the number of bytes read from the underlying stream, or -1 at its end.
     * @throws IOException if an I/O error occured.
     */
    private int fillInput() throws IOException {
        int len = in.read(inputBuffer, 0, inputBuffer.length);
        if (len > 0) {
            deflater.setInput(inputBuffer, 0, len);
        }
        return len;
    }

        /**
         * Fills given buffer with compressed content.
         *
         * @param buffer the buffer to fill.
         * @param off the offset
         * @param length the maximum number of bytes to read.
         * @return the bytes read, or -1 if the compressed data is finished.
         * @exception IOException  if an I/O error occured.
         */
    public int read(final byte[] buffer, final int off, final int length) throws IOException {
        if (closed) {
            return -1;
        }
        int len = 0;
        if (length > 0) {
            for (;;) {
                if (deflater.finished()) {
                    return -1;
                }
                if (deflater.needsInput()) {
                    if (fillInput() == -1) {
                        if (deflater.finished()) {
                            return -1;
                        }
                        deflater.finish();
                    }
                }
                if ((len = deflater.deflate(buffer, off, length)) != 0) {
                    break;
                }
            }
        }
        return len;
    }

    /**
     * Reads the next compressed byte.
     *
     * @return the next compressed byte, or -1 if the compressed data is finished.
     * @exception IOException in case of an I/O error.
     */
    public int read() throws IOException {
        if (closed) {
            return -1;
        }
        int i = read(singleByte, 0, 1);
        if (i != -1) {
            i = singleByte[0] & 0xff;
        }
        return i;
    }

    /**
     * Closes input stream.
     */
    public void close() throws IOException {
        closed = true;
        in.close();

        deflater = null;
        inputBuffer = null;
    }

    /**
     * Creates new instance of this class with given settings.
     *
     * @param in the input stream to read the uncompressed data from.
     * @param deflater the compressor for the data.
     * @param bufferSize the size of the input buffer; 2048 is used if not positive.
     */
    public CompressingInputStream(final InputStream in, final Deflater deflater, final int bufferSize) {
        super(in);

        this.deflater = deflater;
        if (bufferSize > 0) {
            inputBuffer = new byte[bufferSize];
        } else {
            inputBuffer = new byte[2048];
        }
    }

    /**
     * Creates new instance of this class with given settings.
     *
     * @param in the input stream to read the uncompressed data from.
     * @param deflater the compressor for the data.
     */
    public CompressingInputStream(final InputStream in, final Deflater deflater) {
        this(in, deflater, 2048);
    }

    /**
     * Creates new instance of this class with default deflater.
     *
     * @param in the input stream to read the uncompressed data from.
     */
    public CompressingInputStream(InputStream in) {
        this(in, new Deflater());
    }

}
