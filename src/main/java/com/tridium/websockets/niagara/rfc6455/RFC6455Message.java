/*
 * Splits a byte range into one or more WebSocket frames and writes them to a stream. The
 * constructor copies the data and mask key and checks the range. write then cuts the range into
 * pieces of at most maxPayloadSize bytes, which is 1024 unless setMaxPayloadSize is called first.
 * Each piece is wrapped in an RFC6455Frame, written and flushed before the next.
 */
package com.tridium.websockets.niagara.rfc6455;

import com.tridium.websockets.ByteUtil;
import com.tridium.websockets.niagara.WebSocketMessage;

import java.io.IOException;
import java.io.OutputStream;

public class RFC6455Message
  implements WebSocketMessage
{

  public void write( OutputStream out )
    throws IOException
  {
    int size = maxPayloadSize;
    int bytesLeft = length;
    int start = offset;
    boolean first = true;
    byte flag = 0;
    byte frameFlags = flags;
    byte frameOpcode = opcode;
    // An empty message still goes out, as one final frame with no payload
    while ( bytesLeft > 0 || first )
    {
      frameFlags = flags;
      frameOpcode = opcode;
      // For length 2500 and size 1024 the loop sends 1024, 1024 and 452 bytes. Only the last frame
      // has 0x08 set, and only the first keeps the opcode; the others use opcode 0.
      flag = (byte) ( bytesLeft <= size ? 0x08 : 0 );
      if ( !first )
      {
        frameOpcode = 0;
      }
      frameFlags |= flag;
      if ( flag == 0x08 )
      {
        size = bytesLeft;
      }
      else
      {
        frameFlags &= 0x07;
      }
      byte[] frag = new byte[size];
      System.arraycopy( data, start, frag, 0, size );
      RFC6455Frame frame = new RFC6455Frame( frameFlags, frameOpcode, maskKey, frag );

      out.write( frame.getBytes() );
      out.flush();
      first = false;
      bytesLeft -= size;
      start += size;
    }
  }

  public RFC6455Message( byte flags, byte opcode, byte[] data, int offset, int length )
  {
    this( flags, opcode, null, data, offset, length );
  }

  public void setMaxPayloadSize( int maxPayloadSize )
  {
    this.maxPayloadSize = maxPayloadSize;
  }

  public static final int DEFAULT_MAX_PAYLOAD_SIZE = 1024;

  public RFC6455Message( byte flags, byte opcode, byte[] maskKey, byte[] data, int offset, int length )
  {
    initialize();

    // Rejects a range that runs past the end of the array; offset and length are not otherwise
    // checked.
    if ( length + offset > data.length )
    {
      throw ( new RuntimeException( "insufficient data" ) );
    }
    this.flags = flags;
    this.opcode = opcode;
    this.maskKey = ByteUtil.cloneBytes( maskKey );
    this.data = ByteUtil.cloneBytes( data );
    this.offset = offset;
    this.length = length;
  }

  private byte flags;
  private byte opcode;
  private byte[] maskKey;
  private byte[] data;
  private int offset;
  private int length;
  private int maxPayloadSize;

  private final void initialize()
  {
    maxPayloadSize = DEFAULT_MAX_PAYLOAD_SIZE;
  }

}
