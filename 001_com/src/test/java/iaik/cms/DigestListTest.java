package iaik.cms;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.OutputStream;
import java.security.MessageDigest;

import org.junit.Test;

import iaik.asn1.structures.AlgorithmID;

/** DigestList keeps one entry per algorithm and hashes the written data only with active ones. */
public class DigestListTest {

  @Test
  public void digestsWithActiveAlgorithmsOnly() throws Exception {
    DigestList list = new DigestList(null);
    assertTrue(list.addAlgorithm(AlgorithmID.sha256, true));
    assertFalse(list.addAlgorithm(AlgorithmID.sha256, true));
    assertTrue(list.addAlgorithm(AlgorithmID.sha1, false));

    byte[] data = { 1, 2, 3 };
    OutputStream os = list.wrapWithHashEngines(OutputStream.nullOutputStream(), false);
    os.write(data);
    assertArrayEquals(MessageDigest.getInstance("SHA-256").digest(data), list.digestFor(AlgorithmID.sha256));
    try {
      list.digestFor(AlgorithmID.sha1);
      fail("an inactive algorithm has no digest");
    } catch (CMSRuntimeException expected) {
    }
  }
}
