/*
 * Runs one named thread per socket that parses messages in turn and passes each to a single
 * handler, which NWebSocket's event manager fans out to its attached handlers. The loop ends only
 * when parsing throws: an IOException closes the socket with NORMAL, while a SocketClosedException
 * closes it with the reason the exception carries.
 */
package com.tridium.websockets.niagara;

import com.tridium.websockets.ByteUtil;
import com.tridium.websockets.SocketClosedException;
import com.tridium.websockets.WebSocket;
import com.tridium.websockets.WebSocketCloseReason;
import com.tridium.websockets.WebSocketEventHandler;

import java.io.IOException;

import javax.baja.log.Log;

public class WebSocketMessageReceiver extends Thread
{
  
  private static int counter = 0;

  private static Log LOG = Log.getLog("websockets.niagara");

  private WebSocket socket;
  private WebSocketEventHandler handler;
  
  public void closeSocket(WebSocketCloseReason reason, String message)
  {
    try
    {
      // close acts only while the socket is OPEN, so a socket already closed elsewhere is left as
      // it is.
      socket.close(reason, ByteUtil.getUTF8Bytes(message));
    }
    catch (IOException e)
    {
      LOG.warning("WebSocketMessageReceiver: IOException closing socket", e);
    }
  }
  
  public void run()
  {
    while (true) // We're only going to exit this thread if an exception occurs
    {
      try
      {
        byte[] message = socket.parse();
        handler.onMessage(message, socket.getContext());
      }
      catch (IOException e)
      {
        LOG.trace("WebSocketMessageReceiver: IOException during web socket channel polling:", e);
        closeSocket(WebSocketCloseReason.NORMAL, "IOException reading from socket");
        break; // Stop polling once the socket is closed
      }
      catch (SocketClosedException e)
      {
        if (LOG.isTraceOn())
        {
          LOG.trace(new StringBuffer("WebSocketMessageReceiver: Client closed socket ").append(socket.getKey()).toString());
        }
        closeSocket(e.getReason(), "Client closed socket");
        break; // Stop polling once the socket is closed
      }
    }
  }
  
  /**
   * Names threads WebSocketMessageReceiver-0, -1 and so on, in creation order.
   */
  private static final int getNextCounter() { return counter++; }
  
  public WebSocketMessageReceiver(WebSocket socket, WebSocketEventHandler handler)
  {
    super(new StringBuffer("WebSocketMessageReceiver-").append(getNextCounter()).toString());
    this.socket = socket;
    this.handler = handler;
  }
  
}
