// Stand-in for the station framework's ByteBuffer: hands on to ByteArrayOutputStream.
package javax.baja.nre.util;

import java.io.ByteArrayOutputStream;

/**
 * A growing byte array.
 */
public class ByteBuffer extends ByteArrayOutputStream
{
  public void write(byte[] bytes) { write(bytes, 0, bytes.length); }

  public ByteBuffer(int size) { super(size); }
}
