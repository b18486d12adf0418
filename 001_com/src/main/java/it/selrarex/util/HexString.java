package it.selrarex.util;

import java.util.HexFormat;

public class HexString
{
  /**
  * Converte una stringa esadecimale (spazi e ':' ammessi tra i byte) nei suoi byte.
  * @throws IllegalArgumentException se la stringa non e' esadecimale o ha lunghezza dispari.
  */
  public static byte[] parseHexString(String hex)
  {
    return HexFormat.of().parseHex(hex.replaceAll("[\\s:]", ""));
  }
}
