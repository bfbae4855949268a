package com.tridium.websockets.niagara.rfc6455;

import com.tridium.websockets.HandshakeException;
import com.tridium.websockets.WebSocketContext;
import com.tridium.websockets.niagara.ServerWebSocketContext;

import javax.baja.web.WebOp;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * A server-side implementation of the RFC6455 (Version 13) protocol.
 */
public class RFC6455ServerWebSocket extends RFC6455WebSocket
{

  /**
   * The header value is read at construction and is null when the request had none.
   */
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
    // Uses the operation given to the constructor. The key is read again from the request rather
    // than taken from getKey.
    acceptHandshake( op );
  }

  /**
   * Writes the HTTP Upgrade response with a 101 status code and the
   * required headers to the client, then flushes the response buffer.
   *
   * @throws HandshakeException if the "Sec-WebSocket-Key" header is missing
   * or the response could not be written.
   */
  public void acceptHandshake( WebOp operation )
    throws HandshakeException
  {
    HttpServletRequest req = operation.getRequest();
    HttpServletResponse resp = operation.getResponse();

    String key = req.getHeader( "Sec-WebSocket-Key" );
    if ( key != null )
    {
      try
      {
        // The accept header is Base64(SHA1(key + RFC4122_GUID))
        String accept = getAccept( key );
        resp.setHeader( "Upgrade", "websocket" );
        resp.setHeader( "Connection", "Upgrade" );
        resp.setHeader( "Sec-WebSocket-Accept", accept );
        // 101 is Switching Protocols. The headers above must be set before the flush commits the
        // response.
        resp.setStatus( 101 );
        // Commit the upgrade response
        resp.flushBuffer();
        // Obtain the output stream once the response has been committed
        resp.getOutputStream();
      }
      catch ( Exception e )
      {
        throw new HandshakeException( e );
      }
    }
    else
    {
      throw new HandshakeException( "Missing Sec-WebSocket-Key header" );
    }
  }

  public RFC6455ServerWebSocket( WebOp operation )
  {
    op = operation;
    // Maintain a reference to our context
    ctx = new ServerWebSocketContext( op );
    // A missing header is no error here; only acceptHandshake rejects it.
    key = operation.getRequest().getHeader( "Sec-WebSocket-Key" );
  }

  private String key;
  private WebOp op;
  private WebSocketContext ctx;

}
