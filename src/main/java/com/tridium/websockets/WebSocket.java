package com.tridium.websockets;

import java.io.IOException;

/**
 * A bi-directional channel between a client and the station, whatever
 * protocol draft it speaks.
 */
public interface WebSocket
{
  
  /**
   * The current state of the socket.
   */
  public WebSocketState getState();
  
  /**
   * Send the provided data to the client as one text message.
   */
  public void send(byte[] bytes) throws IOException;
  
  /**
   * Close the socket and inform the client with the specified reason and message.
   */
  public void close(WebSocketCloseReason reason, byte[] message) throws IOException;
  
  /**
   * Answer the client's opening handshake.
   */
  public void handshake() throws HandshakeException;
  
  /**
   * Attach an event handler to this web socket.
   */
  public void attachHandler(WebSocketEventHandler handler);
  
  /**
   * The key that tells this connection apart from the others.
   */
  public String getKey();
  
  /**
   * The context of the connection: its request and streams.
   */
  public WebSocketContext getContext();
  
  /**
   * Block until the next whole message arrives from the client and return its payload.
   */
  public byte[] parse() throws IOException, SocketClosedException;
  
}
