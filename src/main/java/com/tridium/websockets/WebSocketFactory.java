package com.tridium.websockets;

import java.io.IOException;

import javax.baja.web.WebOp;

/**
 * A WebSocketFactory turns HTTP upgrade requests into web sockets and
 * closes them all at shutdown.
 */
public interface WebSocketFactory
{
  
  /**
   * Retrieve an unopened web socket for the upgrade request.
   */
  public WebSocket getWebSocket(WebOp op) throws NoSocketsAvailableException, HandshakeException, IOException;
  
  /**
   * Close every open socket.
   */
  public void shutdown();
  
}
