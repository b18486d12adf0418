package iaik.cms;

import static org.junit.Assert.assertArrayEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.zip.InflaterInputStream;
import org.junit.Test;

public class CompressingInputStreamTest {

    @Test
    public void compressedStreamInflatesBackToInput() throws Exception {
        byte[] data = new byte[10000];
        for (int i = 0; i < data.length; i++) {
            data[i] = (byte) (i % 37);
        }
        CompressingInputStream compressing = new CompressingInputStream(new ByteArrayInputStream(data), new java.util.zip.Deflater(), 100);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int b;
        while ((b = compressing.read()) != -1) {
            out.write(b);
        }
        compressing.close();
        InflaterInputStream inflating = new InflaterInputStream(new ByteArrayInputStream(out.toByteArray()));
        assertArrayEquals(data, inflating.readAllBytes());
    }
}
