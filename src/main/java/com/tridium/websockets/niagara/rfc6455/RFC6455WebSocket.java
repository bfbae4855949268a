package com.tridium.websockets.niagara.rfc6455;

import com.tridium.websockets.ByteUtil;
import com.tridium.websockets.SocketClosedException;
import com.tridium.websockets.WebSocketCloseReason;
import com.tridium.websockets.niagara.NWebSocket;
import com.tridium.websockets.niagara.WebSocketCloser;

import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.baja.nre.util.Base64;
import javax.baja.nre.util.ByteBuffer;

/**
 * This is a generic implementation of a WebSocket for the RFC6455 (Version 13) of
 * the protocol specification.
 */
public abstract class RFC6455WebSocket
       extends NWebSocket
{

  /**
   * Reads the next complete data message. Only SocketClosedException triggers cleanup, and
   * parseCompleteMessage turns every read failure into one. Other exceptions pass through without
   * cleanup.
   */
  public byte[] parse()
    throws IOException, SocketClosedException
  {
    byte[] read = null;
    // Intercept SocketClosedException and clean up the socket.
    try
    {
      read = parseCompleteMessage( getContext().getInputStream() );
    }
    catch ( SocketClosedException ex )
    {
      // The socket has been closed, so clean it up before rethrowing.
      cleanup();
      throw ex;
    }
    return read;
  }

  /**
   * Reads frames until one has the final bit set and returns the joined payloads of the data
   * frames. The first frame's opcode is not returned, so text and binary messages look alike to
   * the caller. The shared buffer means one message at a time per socket.
   */
  public byte[] parseCompleteMessage( InputStream in )
    throws SocketClosedException
  {
    buffer.reset();
    RFC6455Frame frame = null;
    boolean fin = false;
    // One exit point from the loop is reading the final frame of the message
    while ( !fin )
    {
      try
      {
        // A failure while sending the pong lands in the same catch and also ends the read with
        // UNEXPECTED_CONDITION.
        frame = RFC6455Frame.parse( in );
        if ( frame.getOpcode() == 9 )
        {
          // A ping is answered with a pong that carries its payload
          sendMessage( (byte) 10, frame.getPayload() );
        }
      }
      catch ( IOException e )
      {
        // On any IOException denote that the socket closed unexpectedly.
        throw ( new SocketClosedException( WebSocketCloseReason.UNEXPECTED_CONDITION,
                                           "Socket closed unexpectedly" ) );
      }
      int opcode = frame.getOpcode();
      // Whatever status code the peer put in the close frame, the exception carries NORMAL.
      if ( opcode == 8 )
      {
        // Another exit point from the loop is if a CLOSE opcode is read
        throw ( new SocketClosedException( WebSocketCloseReason.NORMAL ) );
      }
      if ( opcode == 9 || opcode == 10 )
      {
        // Pings and pongs may come between the fragments of a message and are no part of it
        continue;
      }
      // The first frame and its continuation frames all append here. fin comes from the frame just
      // read.
      buffer.write( frame.getPayload() );
      fin = frame.isFin();
    }
    return ( buffer.toByteArray() );
  }

  public void doClose( WebSocketCloseReason closeReason, byte[] msg )
    throws IOException
  {
    // An over-long msg throws from createCloseFrameBytes before the try, so cleanup does not run
    // in that case.
    byte[] payload = createCloseFrameBytes( getCloseCode( closeReason ), msg );
    try
    {
      sendMessage( (byte) 8, payload );
    }
    finally
    {
      // The socket has been closed, so clean it up, even when the close frame could not be sent.
      cleanup();
    }
  }


  public void doWrite( byte[] payload )
    throws IOException
  {
    // Opcode 1 is a text frame.
    sendMessage( (byte) 1, payload );
  }

  /**
   * Send a WebSocket message of the supplied opcode with
   * the supplied payload data.
   */
  private final void sendMessage( byte opcode, byte[] payload )
    throws IOException
  {
    // The five-argument constructor passes a null mask key. Control frames are split at
    // maxPayloadSize too. A close payload is at most 125 bytes, so it fits one frame at the
    // default 1024.
    RFC6455Message msg = new RFC6455Message(
      (byte) 8, opcode, payload, 0, payload.length );
    msg.setMaxPayloadSize( maxPayloadSize );
    msg.write( getContext().getOutputStream() );
  }

  /**
   * Hands this socket to {@link WebSocketCloser} for cleanup.
   */
  public void cleanup()
  {
    WebSocketCloser.cleanupSocket( this );
  }

  private ByteBuffer buffer;
  private int maxPayloadSize;

  /**
   * Affects only messages sent after the call. The receive buffer keeps its initial capacity from
   * the default.
   */
  public void setMaxPayloadSize( int maxPayloadSize )
  {
    this.maxPayloadSize = maxPayloadSize;
  }

  /**
   * Generates the "Sec-WebSocket-Accept" response header.
   *
   * From Section 4.2.2 of RFC6455:<p>
   *
   * <blockquote>
   * To prove that the handshake was received, the server has to take two
   * pieces of information and combine them to form a response.  The first
   * piece of information comes from the |Sec-WebSocket-Key| header field
   * in the client handshake:<p>
   *
   * <code>Sec-WebSocket-Key: dGhlIHNhbXBsZSBub25jZQ==</code>
   *
   * For this header field, the server has to take the value (as present
   * in the header field, e.g., the base64-encoded [RFC4648] version minus
   * any leading and trailing whitespace) and concatenate this with the
   * Globally Unique Identifier (GUID, [RFC4122]) "258EAFA5-E914-47DA-
   * 95CA-C5AB0DC85B11" in string form, which is unlikely to be used by
   * network endpoints that do not understand the WebSocket Protocol.  A
   * SHA-1 hash (160 bits) [FIPS.180-3], base64-encoded (see Section 4 of
   * [RFC4648]), of this concatenation is then returned in the server's
   * handshake.<p>
   * </blockquote>
   *
   * @param key the value received in the "Sec-WebSocket-Key" header.
   */
  public static String getAccept( String key )
    throws NoSuchAlgorithmException
  {
    // The key is used exactly as passed, with no whitespace trimmed. The GUID is appended with no
    // separator.
    String src = new StringBuffer().append( key ).append( RFC4122_GUID ).toString();
    // Every Java platform must provide SHA-1, so NoSuchAlgorithmException is not expected in
    // practice.
    MessageDigest digest = MessageDigest.getInstance( "SHA-1" );
    digest.update( ByteUtil.getUTF8Bytes( src ) );
    return ( Base64.encode( digest.digest() ) );
  }

  /**
   * This is the RFC4122 GUID referred to in Section 1.3 of RFC6455.
   */
  public static final String RFC4122_GUID = "258EAFA5-E914-47DA-95CA-C5AB0DC85B11";

  /**
    * Maps a {@link com.tridium.websockets.WebSocketCloseReason} to an integer status code.
    * The status code is used to build the first two bytes
    * of the &quot;reason&quot; of the close control frame.
    *
    * From [RFC6455 7.4]:<p>
    *
    * <poem>
    * Following are the defined status codes.
    *
    *  1000    1000 indicates a normal closure, meaning that the
    *          purpose for which the connection was established has
    *          been fulfilled.
    *
    *  1001    1001 indicates that an endpoint is "going away", such
    *          as a server going down or a browser having navigated
    *          away from a page.
    *
    *  1002    1002 indicates that an endpoint is terminating the
    *          connection due to a protocol error.
    *
    *  1003    1003 indicates that an endpoint is terminating the
    *          connection because it has received a type of data it
    *          cannot accept (e.g., an endpoint that understands only
    *          text data MAY send this if it receives a binary
    *          message).
    *
    *  1004    Reserved.  The specific meaning might be defined in the
    *          future.
    *
    *  1005    1005 is a reserved value and MUST NOT be set as a status
    *           code in a Close control frame by an endpoint.  It is
    *           designated for use in applications expecting a status
    *           code to indicate that no status code was actually
    *           present.
    *
    *  1006    1006 is a reserved value and MUST NOT be set as a status
    *          code in a Close control frame by an endpoint.  It is
    *          designated for use in applications expecting a status
    *          code to indicate that the connection was closed
    *          abnormally, e.g., without sending or receiving a Close
    *          control frame.
    *
    *  1007    1007 indicates that an endpoint is terminating the
    *          connection because it has received data within a message
    *          that was not consistent with the type of the message
    *          (e.g., non-UTF-8 [RFC3629] data within a text message).
    *
    *  1008    1008 indicates that an endpoint is terminating the
    *          connection because it has received a message that
    *          violates its policy.  This is a generic status code that
    *          can be returned when there is no other more suitable
    *          status code (e.g., 1003 or 1009) or if there is a need
    *          to hide specific details about the policy.
    *
    *  1009    1009 indicates that an endpoint is terminating the
    *          connection because it has received a message that is too
    *          big for it to process.
    *
    *  1010    1010 indicates that an endpoint (client) is terminating
    *          the connection because it has expected the server to
    *          negotiate one or more extension, but the server didn't
    *          return them in the response message of the WebSocket
    *          handshake.  The list of extensions that are needed
    *          SHOULD appear in the /reason/ part of the Close frame.
    *          Note that this status code is not used by the server,
    *          because it can fail the WebSocket handshake instead.
    *
    *  1011    1011 indicates that a server is terminating the
    *          connection because it encountered an unexpected
    *          condition that prevented it from fulfilling the request.
    *
    *  1015    1015 is a reserved value and MUST NOT be set as a status
    *          code in a Close control frame by an endpoint.  It is
    *          designated for use in applications expecting a status
    *          code to indicate that the connection was closed due to a
    *          failure to perform a TLS handshake (e.g., the server
    *          certificate can't be verified).
    * </poem>
    *
   */
  public static int getCloseCode( WebSocketCloseReason closeReason )
  {
    // Any reason not listed below, including null, leaves 0, which createCloseFrameBytes writes as
    // is.
    int code = 0;
    if ( closeReason == WebSocketCloseReason.NORMAL )
    {
      code = 1000;
    }
    else if ( closeReason == WebSocketCloseReason.GOING_AWAY )
    {
      code = 1001;
    }
    else if ( closeReason == WebSocketCloseReason.PROTOCOL_ERROR )
    {
      code = 1002;
    }
    else if ( closeReason == WebSocketCloseReason.CANNOT_ACCEPT_DATA )
    {
      code = 1003;
    }
    // reserved codes not implemented -- 1004-1006
    else if ( closeReason == WebSocketCloseReason.INCONSISTENT_DATA )
    {
      code = 1007;
    }
    else if ( closeReason == WebSocketCloseReason.POLICY_VIOLATION )
    {
      code = 1008;
    }
    else if ( closeReason == WebSocketCloseReason.MESSAGE_TOO_BIG )
    {
      code = 1009;
    }
    else if ( closeReason == WebSocketCloseReason.EXTENSION_NEGOTIATION_FAILURE )
    {
      code = 1010;
    }
    else if ( closeReason == WebSocketCloseReason.UNEXPECTED_CONDITION )
    {
      code = 1011;
    }
    // reserved code not implemented -- 1015
    return code;
  }

  /**
   * Builds a close frame payload.  From [RFC6455 5.5.1]:<p>
   *
   * <poem>
   * The Close frame MAY contain a body (the "Application data" portion of
   * the frame) that indicates a reason for closing, such as an endpoint
   * shutting down, an endpoint having received a frame too large, or an
   * endpoint having received a frame that does not conform to the format
   * expected by the endpoint.  If there is a body, the first two bytes of
   * the body MUST be a 2-byte unsigned integer (in network byte order)
   * representing a status code with value /code/ defined in Section 7.4.
   * Following the 2-byte integer, the body MAY contain UTF-8-encoded data
   * with value /reason/, the interpretation of which is not defined by
   * this specification.  This data may be displayed, for example, in a
   * diagnostic logging scenario.
   * </poem><p>
   *
   * @param code must be a code from [RFC6455 7.4 Status Codes]
   * @param message the additional message to send, or <tt>null</tt> for none
   * @return the framed message to send
   * @see #getCloseCode( com.tridium.websockets.WebSocketCloseReason )
   */
  public static byte[] createCloseFrameBytes( int code, byte[] message )
  {
    // A control frame payload holds at most 125 bytes and two go to the status code, so the
    // message is limited to 123 bytes.
    if ( message != null && message.length > 123 )
    {
      throw ( new IllegalArgumentException( "A control frame cannot contain more than 125 bytes" ) );
    }
    byte[] payload = null; // get rid of javac "possible not assigned" errors...
    if ( message == null )
    {
      // An empty message array gives the same 2-byte payload as null.
      payload = new byte[2];
    }
    else
    {
      payload = new byte[ message.length + 2 ];
      System.arraycopy( message, 0, payload, 2, message.length );
    }
    // The status code is written big-endian, and only its low 16 bits are kept. For 1000 (0x03E8)
    // the bytes are 0x03 and 0xE8.
    payload[0] = (byte) ( code >> 8 );
    payload[1] = (byte) ( code );

    return( payload );
  }

  private final void initialize()
  {
    // The buffer starts at the default size. parseCompleteMessage resets and reuses it for each
    // message.
    buffer = new ByteBuffer( RFC6455Message.DEFAULT_MAX_PAYLOAD_SIZE );
    maxPayloadSize = RFC6455Message.DEFAULT_MAX_PAYLOAD_SIZE;
  }

  /**
   * Constructor that sets all of the fields to their defaults.  Calls a
   * generic initialize method.
   */
  public RFC6455WebSocket()
  {
    initialize();
  }


}
