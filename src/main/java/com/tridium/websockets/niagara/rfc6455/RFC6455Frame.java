package com.tridium.websockets.niagara.rfc6455;

import com.tridium.websockets.ByteUtil;
import com.tridium.websockets.niagara.WebSocketMessage;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * A single RFC6455 frame.  From [RFC6455 5.2]:<p>
 *
 * <pre>
 *  0                   1                   2                   3
 *  0 1 2 3 4 5 6 7 8 9 0 1 2 3 4 5 6 7 8 9 0 1 2 3 4 5 6 7 8 9 0 1
 * +-+-+-+-+-------+-+-------------+-------------------------------+
 * |F|R|R|R| opcode|M| Payload len |    Extended payload length    |
 * |I|S|S|S|  (4)  |A|     (7)     |             (16/64)           |
 * |N|V|V|V|       |S|             |   (if payload len==126/127)   |
 * | |1|2|3|       |K|             |                               |
 * +-+-+-+-+-------+-+-------------+ - - - - - - - - - - - - - - - +
 * |     Extended payload length continued, if payload len == 127  |
 * + - - - - - - - - - - - - - - - +-------------------------------+
 * |                               |Masking-key, if MASK set to 1  |
 * +-------------------------------+-------------------------------+
 * | Masking-key (continued)       |          Payload Data         |
 * +-------------------------------- - - - - - - - - - - - - - - - +
 * </pre>
 */
public class RFC6455Frame
  implements WebSocketMessage.Frame
{

  /**
   * Reads one frame off the stream, unmasking its payload when the
   * client masked it.
   */
  public static RFC6455Frame parse( InputStream in )
    throws IOException
  {
    // DataInputStream does not buffer, so no bytes past this frame are taken from in and the next
    // parse starts at the next frame.
    DataInputStream data = new DataInputStream( in );
    int b0 = data.readUnsignedByte();
    int b1 = data.readUnsignedByte();
    // These are the low 7 bits; 126 and 127 mark a 16-bit or a 64-bit length that follows.
    long length = b1 & 0x7F;
    if ( length == 126 )
    {
      length = data.readUnsignedShort();
    }
    else if ( length == 127 )
    {
      // readLong is signed, so a set top bit gives a negative length, which is refused below.
      length = data.readLong();
    }
    // Caps the length at what a Java array can hold; e.g. 0x80000000 is refused before allocating.
    if ( length < 0 || length > Integer.MAX_VALUE )
    {
      throw ( new IOException( "frame too long: " + length ) );
    }
    byte[] maskKey = null;
    // The mask bit is the high bit of the second byte.
    if ( ( b1 & 0x80 ) != 0 )
    {
      maskKey = new byte[4];
      data.readFully( maskKey );
    }
    byte[] payload = new byte[(int) length];
    data.readFully( payload );
    // Unmasks in place; maskKey is kept so getBytes can mask again.
    mask( maskKey, payload, 0 );
    // b0 is 0-255, so 0x81 gives flags 0x8 (FIN) and opcode 1.
    return ( new RFC6455Frame( (byte) ( b0 >> 4 ), (byte) ( b0 & 0x0F ), maskKey, payload ) );
  }

  /**
   * The frame in wire form, its payload masked when the frame has a mask key.
   */
  public byte[] getBytes()
  {
    int length = payload.length;
    // e.g. a masked 126 byte payload needs 2 + 2 + 4 = 8 header bytes, and an unmasked 65536 byte
    // payload needs 2 + 8 = 10.
    int headerSize = 2 + ( length < 126 ? 0 : length <= 0xFFFF ? 2 : 8 ) + ( maskKey == null ? 0 : 4 );
    byte[] bytes = new byte[ headerSize + length ];
    // The constructor keeps flags within 0x0F, so the shift fills only the high nibble.
    bytes[0] = (byte) ( ( flags << 4 ) | ( opcode & 0x0F ) );
    int maskBit = maskKey == null ? 0 : 0x80;
    int pos = 2;
    if ( length < 126 )
    {
      bytes[1] = (byte) ( maskBit | length );
    }
    else if ( length <= 0xFFFF )
    {
      bytes[1] = (byte) ( maskBit | 126 );
      bytes[pos++] = (byte) ( length >> 8 );
      bytes[pos++] = (byte) length;
    }
    else
    {
      bytes[1] = (byte) ( maskBit | 127 );
      for ( int shift = 56; shift >= 0; shift -= 8 )
      {
        // The cast is needed: an int shifted by 56 really shifts by 24, which would repeat the low
        // bytes instead of writing zeros.
        bytes[pos++] = (byte) ( (long) length >> shift );
      }
    }
    if ( maskKey != null )
    {
      System.arraycopy( maskKey, 0, bytes, pos, 4 );
      pos += 4;
    }
    System.arraycopy( payload, 0, bytes, pos, length );
    // Masks only the payload from pos on; the header and mask key stay clear.
    mask( maskKey, bytes, pos );
    return ( bytes );
  }

  /**
   * XORs the data from offset on with the mask key in place; masking twice unmasks.
   */
  private static void mask( byte[] maskKey, byte[] data, int offset )
  {
    if ( maskKey == null )
    {
      return;
    }
    for ( int i = offset; i < data.length; i++ )
    {
      // (i - offset) % 4 restarts the key at the payload's first byte wherever it sits in the
      // array.
      data[i] ^= maskKey[( i - offset ) % 4];
    }
  }

  public boolean isFin()
  {
    // 0x08 of the nibble is 0x80 of the first wire byte.
    return ( ( flags & 0x08 ) != 0 );
  }

  public boolean getRSV1()
  {
    return ( ( flags & 0x04 ) != 0 );
  }

  public boolean getRSV2()
  {
    return ( ( flags & 0x02 ) != 0 );
  }

  public boolean getRSV3()
  {
    return ( ( flags & 0x01 ) != 0 );
  }

  public boolean isMask()
  {
    return ( maskKey != null );
  }

  public byte getOpcode()
  {
    return opcode;
  }

  public int getPayloadLength()
  {
    return payload.length;
  }

  /**
   * The unmasked payload.
   */
  public byte[] getPayload()
  {
    // Returns a copy, so callers cannot change the frame's payload.
    return ByteUtil.cloneBytes( payload );
  }

  /**
   * @param flags FIN (0x08) and RSV1-3 (0x04, 0x02, 0x01), the high nibble of the first byte
   * @param maskKey the four byte mask key, or <tt>null</tt> for an unmasked frame
   * @param payload the unmasked payload
   */
  public RFC6455Frame( byte flags, byte opcode, byte[] maskKey, byte[] payload )
  {
    // Only the low nibble is kept; e.g. 0x81 as flags becomes 0x01 (RSV3), not FIN.
    this.flags = (byte) ( flags & 0x0F );
    this.opcode = (byte) ( opcode & 0x0F );
    // Copies, so later changes to the caller's arrays do not reach the frame.
    this.maskKey = ByteUtil.cloneBytes( maskKey );
    this.payload = ByteUtil.cloneBytes( payload );
  }

  private byte flags;
  private byte opcode;
  private byte[] maskKey;
  private byte[] payload;

}
