package com.tridium.websockets;

/**
 * Thrown while reading from a web socket that the client has closed, 
 * carrying the reason the socket closed.
 */
public class SocketClosedException extends Exception
{
  
  private WebSocketCloseReason reason;
  
  public WebSocketCloseReason getReason() { return reason; }
  
  public SocketClosedException(WebSocketCloseReason reason)
  {
    // The detail message stays null; only the reason says why the socket closed.
    this(reason, null);
  }
  
  public SocketClosedException(WebSocketCloseReason reason, String message)
  {
    super(message);
    this.reason = reason;
  }
  
}
