package com.tridium.websockets.niagara.hybi00;

import com.tridium.websockets.HandshakeException;
import com.tridium.websockets.SocketClosedException;
import com.tridium.websockets.WebSocketCloseReason;
import com.tridium.websockets.WebSocketContext;
import com.tridium.websockets.niagara.NWebSocket;
import com.tridium.websockets.niagara.ServerWebSocketContext;
import com.tridium.websockets.niagara.WebSocketCloser;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;

import javax.baja.nre.util.ByteBuffer;
import javax.baja.web.WebOp;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * A server-side implementation of the hybi-00 draft of the protocol:
 * text frames are 0x00, the UTF-8 data, then 0xFF; the closing frame
 * is 0xFF 0x00.
 */
public class Hybi00ServerWebSocket extends NWebSocket
{

  public String getKey()
  {
    return key;
  }

  public WebSocketContext getContext()
  {
    return ctx;
  }

  public void doHandshake()
    throws HandshakeException
  {
    acceptHandshake( op );
  }

  /**
   * Reads the 8 key bytes that follow the request headers, then writes the
   * HTTP Upgrade response with a 101 status code and the 16 byte answer:
   * the MD5 of the numbers of Sec-WebSocket-Key1 and Sec-WebSocket-Key2
   * followed by the 8 key bytes.
   *
   * @throws HandshakeException if a key header holds no spaces or the
   * response could not be written.
   */
  public void acceptHandshake( WebOp operation )
    throws HandshakeException
  {
    HttpServletRequest req = operation.getRequest();
    HttpServletResponse resp = operation.getResponse();

    // Bytes 0-3 hold the key1 number, 4-7 the key2 number and 8-15 the bytes after the headers;
    // the MD5 of all 16 is the answer.
    byte[] challenge = new byte[16];
    // A missing key header throws NullPointerException here, outside the try, not
    // HandshakeException.
    putKeyNumber( req.getHeader( "Sec-WebSocket-Key1" ), challenge, 0 );
    putKeyNumber( req.getHeader( "Sec-WebSocket-Key2" ), challenge, 4 );
    try
    {
      // Blocks until all 8 bytes arrive; an early end of stream becomes a HandshakeException.
      new DataInputStream( req.getInputStream() ).readFully( challenge, 8, 8 );
      byte[] answer = MessageDigest.getInstance( "MD5" ).digest( challenge );
      // The location echoes the scheme the client used: https maps to wss, anything else to ws.
      String location = "https".equalsIgnoreCase( req.getScheme() ) ? "wss://" : "ws://";
      resp.setHeader( "Upgrade", "WebSocket" );
      resp.setHeader( "Connection", "Upgrade" );
      resp.setHeader( "Sec-WebSocket-Origin", req.getHeader( "Origin" ) );
      resp.setHeader( "Sec-WebSocket-Location", location + req.getHeader( "Host" ) + req.getRequestURI() );
      resp.setStatus( 101 );
      // Commit the upgrade response, then send the answer after it
      resp.flushBuffer();
      // The answer goes after the committed 101 headers, as the body of the response.
      OutputStream out = resp.getOutputStream();
      out.write( answer );
      out.flush();
    }
    catch ( Exception e )
    {
      // Any failure, including a missing MD5 algorithm, surfaces as a HandshakeException carrying
      // the cause.
      throw new HandshakeException( e );
    }
  }

  /**
   * Writes the number of a key header, its digits divided by its count of
   * spaces, into the challenge as four big-endian bytes.
   */
  private static void putKeyNumber( String key, byte[] challenge, int offset )
    throws HandshakeException
  {
    // This is a long because the digit run can pass the int range, e.g. "4 @1  46546xW%0l 1 5"
    // gives 4146546015.
    long digits = 0;
    int spaces = 0;
    for ( int i = 0; i < key.length(); i++ )
    {
      char c = key.charAt( i );
      if ( c >= '0' && c <= '9' )
      {
        digits = digits * 10 + ( c - '0' );
      }
      else if ( c == ' ' )
      {
        spaces++;
      }
    }
    // Rejecting a key without spaces keeps the division below from dividing by zero.
    if ( spaces == 0 )
    {
      throw new HandshakeException( "No spaces in key: " + key );
    }
    // The remainder is dropped; e.g. 4146546015 with 5 spaces gives 829309203.
    long number = digits / spaces;
    for ( int i = 0; i < 4; i++ )
    {
      // Big-endian: i = 0 writes bits 31-24, and only the low 32 bits of number are kept.
      challenge[offset + i] = (byte) ( number >> ( 24 - 8 * i ) );
    }
  }

  /**
   * Reads the next text frame and returns its data.
   *
   * @throws SocketClosedException on the closing frame (NORMAL), or when the
   * connection ends or sends anything else (UNEXPECTED_CONDITION).
   */
  public byte[] parse()
    throws IOException, SocketClosedException
  {
    InputStream in = getContext().getInputStream();
    // -1 means nothing was read, which matches neither a text frame nor the closing frame.
    int type = -1;
    int b = -1;
    // One buffer per socket is reused on every call, so parse must not run on two threads at once.
    buffer.reset();
    try
    {
      type = in.read();
      // Only a 0x00 type starts data. For any other type the loop never runs, leaving b as the
      // byte after the type.
      for ( b = in.read(); type == 0x00 && b >= 0 && b != 0xFF; b = in.read() )
      {
        buffer.write( b );
      }
    }
    catch ( IOException e )
    {
      // The socket closed unexpectedly
    }
    // A complete text frame; 0x00 0xFF returns an empty payload.
    if ( type == 0x00 && b == 0xFF )
    {
      return ( buffer.toByteArray() );
    }
    // The socket has been closed, so clean it up.
    cleanup();
    // Only 0xFF 0x00 is a client close; truncated frames, end of stream and unknown types count as
    // UNEXPECTED_CONDITION.
    throw ( new SocketClosedException( type == 0xFF && b == 0x00 ?
      WebSocketCloseReason.NORMAL : WebSocketCloseReason.UNEXPECTED_CONDITION ) );
  }

  public void doWrite( byte[] payload )
    throws IOException
  {
    // frame[0] stays 0x00 from array initialisation. A 3 byte payload gives 00 p p p FF. A 0xFF
    // inside the payload would end the frame early, but UTF-8 text never contains 0xFF.
    byte[] frame = new byte[ payload.length + 2 ];
    System.arraycopy( payload, 0, frame, 1, payload.length );
    frame[ frame.length - 1 ] = (byte) 0xFF;
    OutputStream out = getContext().getOutputStream();
    out.write( frame );
    out.flush();
  }

  /**
   * Sends the closing frame, which carries no reason or message in hybi-00.
   */
  public void doClose( WebSocketCloseReason closeReason, byte[] msg )
    throws IOException
  {
    OutputStream out = getContext().getOutputStream();
    out.write( new byte[] { (byte) 0xFF, 0x00 } );
    out.flush();
    // The socket has been closed, so clean it up.
    cleanup();
  }

  /**
   * Hands this socket to {@link WebSocketCloser} for cleanup.
   */
  public void cleanup()
  {
    WebSocketCloser.cleanupSocket( this );
  }

  /**
   * Synchronized so sockets built on different threads get distinct numbers.
   */
  private static synchronized final int getNextCounter() { return counter++; }

  public Hybi00ServerWebSocket( WebOp operation )
  {
    op = operation;
    // Maintain a reference to our context
    ctx = new ServerWebSocketContext( op );
    // hybi-00 clients send no key of their own that tells connections apart
    key = new StringBuffer( "hybi00-" ).append( getNextCounter() ).toString();
    buffer = new ByteBuffer( 1024 );
  }

  private static int counter = 0;

  private String key;
  private WebOp op;
  private WebSocketContext ctx;
  private ByteBuffer buffer;

}
