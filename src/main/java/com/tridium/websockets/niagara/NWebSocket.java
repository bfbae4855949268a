package com.tridium.websockets.niagara;

import com.tridium.websockets.HandshakeException;
import com.tridium.websockets.WebSocket;
import com.tridium.websockets.WebSocketCloseReason;
import com.tridium.websockets.WebSocketEventHandler;
import com.tridium.websockets.WebSocketState;

import java.io.IOException;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Objects;
import java.util.Set;

import javax.baja.log.Log;
import javax.baja.sys.Context;

/**
 * A WebSocket is a bi-directional communication channel over a TCP socket 
 * that can be used by a web browser to communicate with a server at any 
 * time.  Implementations cover RFC6455 and the hybi-00 protocol.
 *
 */
public abstract class NWebSocket implements WebSocket
{
  private static Log LOG = Log.getLog("websockets.niagara");
  
  private volatile WebSocketState state;
  private Object stateMutex;
  private EventManager eventManager;
  private WebSocketCloseReason closeReason;
  
  /**
   * Reads go through the same lock as setState so a reader never sees a state set outside the
   * mutex ordering.
   */
  public WebSocketState getState() { synchronized (stateMutex) { return state; } }
  protected void setState(WebSocketState state) { synchronized (stateMutex) { this.state = state; } }
  
  /**
   * Send the provided data to the client.
   */
  public void send(byte[] bytes) throws IOException
  {
    // Sends on a socket that is not OPEN are dropped silently rather than raising an error.
    if (getState() != WebSocketState.OPEN) return;
    doWrite(bytes);
  }
  
  /**
   * Close the socket and inform the client with the specified 
   * reason and message.
   */
  public void close(WebSocketCloseReason reason, byte[] message) throws IOException
  {
    if (getState() != WebSocketState.OPEN) return;
    // Moving to CLOSING before notifying handlers makes any nested send or close call from a
    // handler a no-op.
    setState(WebSocketState.CLOSING);
    this.closeReason = reason;
    // The close frame goes out before the handlers are told, since a WebSocketCloser among them
    // closes the streams; they are told and the socket ends CLOSED even when the write fails.
    try
    {
      doClose(reason, message);
    }
    finally
    {
      eventManager.onClose(reason, getContext());
      setState(WebSocketState.CLOSED);
    }
  }
  
  /**
   * Initiate a web socket handshake.
   */
  public void handshake() throws HandshakeException
  {
    if (getState() != WebSocketState.CONNECTING) throw new IllegalStateException("cannot handshake when socket is already open");
    try
    {
      doHandshake();
      setState(WebSocketState.OPEN);
      // State must be OPEN before the listener starts, because startListener fires onOpen through
      // respondToState only when the socket is already open.
      eventManager.startListener();
    }
    catch (HandshakeException e)
    {
      LOG.error("NWebSocket: handshake failed: ", e);
      // The private close is used because the public one returns early unless the state is OPEN,
      // which it never is after a failed handshake.
      close(WebSocketCloseReason.PROTOCOL_ERROR);
      throw e;
    }
  }
  
  /**
   * Attach an event handler to this web socket.
   */
  public void attachHandler(WebSocketEventHandler handler)
  {
    if (handler == null) throw new IllegalArgumentException("handler required");
    eventManager.addHandler(handler);
  }
  
  /**
   * Write bytes to the wire
   */
  public abstract void doWrite(byte[] data) throws IOException;
  
  /**
   * Performs the actual work to close the web socket.
   */
  public abstract void doClose(WebSocketCloseReason reason, byte[] message) throws IOException;
  
  /**
   * Performs the actual web socket handshake.
   */
  public abstract void doHandshake() throws HandshakeException;
  
  public boolean equals(Object o)
  {
    if (!(o instanceof WebSocket)) return false;
    WebSocket that = (WebSocket)o;
    // Equality and hashing rest on getKey, so sockets stored in hash sets must have a key that
    // does not change while stored; a socket refused for want of a key still hashes, to be removed.
    return Objects.equals(this.getKey(), that.getKey());
  }
  
  public int hashCode()
  { 
    return Objects.hashCode(this.getKey());
  }
  
  /**
   * Marks the socket CLOSED without any wire traffic; used where no open connection exists to
   * close.
   */
  private final void close(WebSocketCloseReason reason)
  {
    this.closeReason = reason;
    // Checked because this can run before the event manager exists or after a failed construction
    // path.
    if (eventManager != null)
    {
      eventManager.onClose(this.closeReason, getContext());
    }
    setState(WebSocketState.CLOSED);
  }
  
  /* WEB SOCKET EVENT MANAGER */
  
  /**
   * NWebSocket's custom WebSocketEventHandler.
   */
  public class EventManager extends WebSocketEventHandler
  {
    
    private WebSocketMessageReceiver listener;
    /**
     * All access is synchronized on this set, so a handler that attaches another handler from
     * inside a callback on a different thread will wait.
     */
    private Set handlers;
    
    public void onOpen(Context context) 
    { 
      if (LOG.isTraceOn())
      {
        LOG.trace(new StringBuffer("EventManager: opening socket ").append(getSocket().getKey()).toString());
      }
      synchronized (handlers) 
      {
        for (Iterator it = handlers.iterator() ; it.hasNext() ; )
        {
          ((WebSocketEventHandler)it.next()).onOpen(context);
        }
      }
    }
    
    public void onClose(WebSocketCloseReason reason, Context context) 
    {
      if (LOG.isTraceOn())
      {
        LOG.trace(new StringBuffer("EventManager: closing socket ").append(getSocket().getKey()).toString());
      }
      synchronized (handlers) 
      {
        for (Iterator it = handlers.iterator() ; it.hasNext() ; )
        {
          ((WebSocketEventHandler)it.next()).onClose(reason, context);
        }
      }
    }
    
    public void onMessage(byte[] message, Context context)
    { 
      synchronized (handlers) 
      {
        for (Iterator it = handlers.iterator() ; it.hasNext() ; )
        {
          ((WebSocketEventHandler)it.next()).onMessage(message, context);
        }
      }
    }
    
    public void addHandler(WebSocketEventHandler handler)
    {
      if (handler == null) throw new IllegalArgumentException("handler required");
      // A late handler gets onOpen or onClose at once, so it sees the current state even though
      // the event already fired.
      respondToState(handler);
      synchronized (handlers) 
      {
        handlers.add(handler);
      }
    }
    
    /**
     * If the socket is already open or closed, immediately fire the open/close event
     */
    private final void respondToState(WebSocketEventHandler handler)
    {
      if (getState() == WebSocketState.OPEN)
      {
        handler.onOpen(getContext());
      }
      else if (getState() == WebSocketState.CLOSED)
      {
        handler.onClose(closeReason, getContext());
      }
    }
    
    public void startListener()
    {
      if (listener == null)
      {
        listener = new WebSocketMessageReceiver(NWebSocket.this, this);
        listener.start();
        // Fires onOpen to every handler attached before the handshake, because addHandler only
        // replays state for handlers added while OPEN.
        respondToState(this);
      }
    }
    
    public Set getHandlers() { return handlers; }
    
    private final void initialize()
    {
      handlers = new HashSet();
    }
    
    public EventManager()
    {
      super(NWebSocket.this);
      initialize();
    }
    
  }
  
  private final void initialize()
  {
    this.state = WebSocketState.CONNECTING;
    this.stateMutex = new Object();
  }
  
  public NWebSocket()
  {
    initialize();
    this.eventManager = new EventManager();
  }
  
}
