package com.tridium.websockets;

/**
 * Thrown when a web socket's opening handshake cannot be answered.
 */
public class HandshakeException extends Exception
{
  
  public HandshakeException(String message)
  {
    super(message);
  }
  
  /**
   * Wraps whatever failed while reading the key bytes or writing the response.
   */
  public HandshakeException(Throwable cause)
  {
    super(cause);
  }
  
}
