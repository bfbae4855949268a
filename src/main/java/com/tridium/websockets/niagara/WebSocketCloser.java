/*
 * Closes a web socket's streams once the socket's close event fires or a timeout passes, whichever
 * comes first. cleanupSocket builds a closer only for an open or closing socket, starts its
 * polling thread and attaches it as a handler, so closing the socket triggers cleanup through
 * onClose. The thread wakes about once a second and calls onClose itself when the socket's state
 * reads CLOSED. When the timeout runs out it calls onClose if still active; active is cleared
 * after onClose, so later calls skip cleanup.
 */
package com.tridium.websockets.niagara;

import com.tridium.websockets.WebSocket;
import com.tridium.websockets.WebSocketCloseReason;
import com.tridium.websockets.WebSocketEventHandler;
import com.tridium.websockets.WebSocketState;
import com.tridium.websockets.WebSocketUtil;

import java.util.Date;

import javax.baja.log.Log;
import javax.baja.sys.Context;

/*
 * WebSocketCloser closes the streams of a web socket once it is closed
 * or once a timeout has passed.
 */
public class WebSocketCloser extends WebSocketEventHandler
{
  /**
   * Ten seconds, in milliseconds.
   */
  public static final long DEFAULT_TIMEOUT = 10000L;
  
  private static Log LOG = Log.getLog("websockets.niagara");
  private boolean active;
  private WaitThread waitThread;
  private long timeout;
  
  public static void cleanupSocket(WebSocket ws) 
  { 
    cleanupSocket(ws, DEFAULT_TIMEOUT);
  }
  
  public static void cleanupSocket(WebSocket ws, long timeout) 
  {
    // Only open or closing sockets get a closer; otherwise no thread is started.
    if (ws.getState() != WebSocketState.OPEN && ws.getState() != WebSocketState.CLOSING) return;
    WebSocketCloser closer = new WebSocketCloser(ws, timeout);
    closer.start();
    ws.attachHandler(closer);
  }
  
  /** 
   * Start waiting for the socket to close.
   */
  public void start()
  {
    waitThread.start();
  }
  
  public void onClose(WebSocketCloseReason reason, Context cx) 
  { 
    if (LOG.isTraceOn())
    {
      LOG.trace(new StringBuffer("WebSocketCloser: onClose fired for socket ").append(getSocket().getKey()).toString());
    }
    if (active)
    {
      cleanup();
    }
    active = false;
  }
  
  /** 
   * The mechanism used to actually terminate the connection 
   */
  public void cleanup() 
  { 
    WebSocketUtil.closeSocketStreams(getSocket());
  }
  
  private class WaitThread extends Thread
  {

    public void run()
    {
      long startTime = (new Date()).getTime();
      do
      {
        try
        {
          Thread.sleep(1000);
        }
        catch (InterruptedException e) {}
        if (active)
        {
          if (getSocket().getState() == WebSocketState.CLOSED)
          {
            onClose(null, null);
          }
        }
      }
      while (active && ((new Date()).getTime()) - startTime <= timeout);
      if (active)
      {
        onClose(null, null);
      }
    }
  }
  
  private final void initialize() 
  {
    active = true;
    timeout = DEFAULT_TIMEOUT;
  }
  
  private WebSocketCloser(WebSocket ws, long timeout)
  {
    super(ws);
    initialize();
    this.timeout = timeout;
    this.waitThread = new WaitThread();
  }
  
}
