package it.selrarex;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
* Attributo PKCS#11: tipo e valore grezzo, come in memoria nella libreria nativa
* (CK_ULONG nell'ordine dei byte della piattaforma, CK_BBOOL su un byte).
*/
public class Attribute
{
  protected int m_type;
  protected byte[] m_value;

  public Attribute(int type, byte[] value)
  {
    m_type = type;
    m_value = value;
  }

  public Attribute(int type, long value)
  {
    this(type, ByteBuffer.allocate(8).order(ByteOrder.nativeOrder()).putLong(value).array());
  }

  public Attribute(int type, boolean value)
  {
    this(type, new byte[] { (byte)(value ? 1 : 0) });
  }

  public byte[] getByteValue()
  {
    return m_value;
  }

  public int getIntValue()
  {
    ByteBuffer b = ByteBuffer.wrap(m_value).order(ByteOrder.nativeOrder());
    return m_value.length >= 8 ? (int)b.getLong() : b.getInt();
  }

  public boolean getBoolValue()
  {
    return m_value.length > 0 && m_value[0] != 0;
  }
}
