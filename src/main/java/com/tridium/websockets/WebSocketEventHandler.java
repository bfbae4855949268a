package com.tridium.websockets;

import javax.baja.sys.Context;

/**
 * WebSocketEventHandler is told when its socket opens, closes or receives 
 * a message.  Each event does nothing unless a subclass overrides it.
 */
public abstract class WebSocketEventHandler
{
  
  private WebSocket socket;
  
  /**
   * The socket this handler was created for.
   */
  public WebSocket getSocket() { return socket; }
  
  /**
   * Called once the socket is open.
   */
  public void onOpen(Context cx) {}
  
  /**
   * Called when the socket closes.
   */
  public void onClose(WebSocketCloseReason reason, Context cx) {}
  
  /**
   * Called with each whole message received from the client.
   */
  public void onMessage(byte[] message, Context cx) {}
  
  /**
   * The socket is fixed here, so each handler serves exactly one socket; it still has to be passed
   * to attachHandler.
   */
  public WebSocketEventHandler(WebSocket socket)
  {
    this.socket = socket;
  }
  
}
