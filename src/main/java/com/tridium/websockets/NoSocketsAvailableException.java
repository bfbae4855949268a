package com.tridium.websockets;

/**
 * Thrown when the limit of open web sockets is reached.
 */
public class NoSocketsAvailableException extends Exception
{
  
  /**
   * Thrown from WebSocketFactory.getWebSocket; the message never varies.
   */
  public NoSocketsAvailableException()
  {
    super("No web sockets available");
  }
  
}
